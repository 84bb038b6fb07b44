/*
 * Pairs int arrays of attribute ids with int constants that give positions inside those arrays, so
 * code can read one id from an array by a fixed position. An array and its index constants are
 * linked only by the array name used as each constant's prefix. An index is valid only for its own
 * array, because the same id often sits at different positions in different arrays. The index
 * constants are compile-time values, while the arrays are built when the class initializes.
 */
package app.resources;

// Each attribute array is named after its first and last attribute id; each index
// field gives the position of the attribute id after the underscore within that array.
public final class StyleableAttrs {
	/**
	 * Index constants are compile-time constants, so Java copies their values into each class that
	 * uses them; changing one here without recompiling those classes leaves them reading the old
	 * position. Positions 0 to 7 cover all eight entries of attrs010100d4To7f040426: index 0 reads
	 * 16842964, which is 0x010100d4 in decimal, and index 7 reads 2130969638, which is 0x7f040426.
	 */
	public static final int attrs010100d4To7f040426_010100d4 = 0;
	public static final int attrs010100d4To7f040426_0101048f = 1;
	public static final int attrs010100d4To7f040426_01010540 = 2;
	public static final int attrs010100d4To7f040426_7f0401ad = 3;
	public static final int attrs010100d4To7f040426_7f0401ca = 4;
	public static final int attrs010100d4To7f040426_7f0402d9 = 5;
	public static final int attrs010100d4To7f040426_7f0402da = 6;
	public static final int attrs010100d4To7f040426_7f040426 = 7;
	/**
	 * The three ids run without a break from 0x7f0402d5 to 0x7f0402d7, so each index equals the
	 * last hex digit minus 5: index 2 reads 2130969303, which is 0x7f0402d7.
	 */
	public static final int attrs7f0402d5To7f0402d7_7f0402d5 = 0;
	public static final int attrs7f0402d5To7f0402d7_7f0402d6 = 1;
	public static final int attrs7f0402d5To7f0402d7_7f0402d7 = 2;
	/**
	 * Twelve entries at positions 0 to 11 with no gaps; index 11 reads 2130969848, which is
	 * 0x7f0404f8, the last id in the array's name.
	 */
	public static final int attrs7f04004cTo7f0404f8_7f04004c = 0;
	public static final int attrs7f04004cTo7f0404f8_7f040056 = 1;
	public static final int attrs7f04004cTo7f0404f8_7f040057 = 2;
	public static final int attrs7f04004cTo7f0404f8_7f040059 = 3;
	public static final int attrs7f04004cTo7f0404f8_7f04005a = 4;
	public static final int attrs7f04004cTo7f0404f8_7f04005b = 5;
	public static final int attrs7f04004cTo7f0404f8_7f04023f = 6;
	public static final int attrs7f04004cTo7f0404f8_7f040240 = 7;
	public static final int attrs7f04004cTo7f0404f8_7f04032f = 8;
	public static final int attrs7f04004cTo7f0404f8_7f040372 = 9;
	public static final int attrs7f04004cTo7f0404f8_7f0404f7 = 10;
	public static final int attrs7f04004cTo7f0404f8_7f0404f8 = 11;
	/**
	 * The array holds 19 entries, but the constants stop at position 17, which reads 2130969584
	 * (0x7f0403f0). Position 18 holds 2130969587, which is 0x7f0403f3, and has no constant here.
	 * The id 0x7f040054 sits at index 3 here but at index 1 in attrs0101000eTo7f0404f2, so
	 * constants cannot be carried from one array to another.
	 */
	public static final int attrs0101011fTo7f0403f3_0101011f = 0;
	public static final int attrs0101011fTo7f0403f3_01010120 = 1;
	public static final int attrs0101011fTo7f0403f3_01010440 = 2;
	public static final int attrs0101011fTo7f0403f3_7f040054 = 3;
	public static final int attrs0101011fTo7f0403f3_7f040062 = 4;
	public static final int attrs0101011fTo7f0403f3_7f040063 = 5;
	public static final int attrs0101011fTo7f0403f3_7f040064 = 6;
	public static final int attrs0101011fTo7f0403f3_7f040065 = 7;
	public static final int attrs0101011fTo7f0403f3_7f040066 = 8;
	public static final int attrs0101011fTo7f0403f3_7f040068 = 9;
	public static final int attrs0101011fTo7f0403f3_7f040069 = 10;
	public static final int attrs0101011fTo7f0403f3_7f04006a = 11;
	public static final int attrs0101011fTo7f0403f3_7f040227 = 12;
	public static final int attrs0101011fTo7f0403f3_7f040380 = 13;
	public static final int attrs0101011fTo7f0403f3_7f040382 = 14;
	public static final int attrs0101011fTo7f0403f3_7f040383 = 15;
	public static final int attrs0101011fTo7f0403f3_7f040386 = 16;
	public static final int attrs0101011fTo7f0403f3_7f0403f0 = 17;
	/**
	 * The constants skip position 38 of this 42-entry array; that position holds 2130969587
	 * (0x7f0403f0 is at 37). Positions after the gap still match, so index 39 reads 2130969596,
	 * which is 0x7f0403fc, and index 41 reads the last entry, 0x7f0404a1.
	 */
	public static final int attrs01010034To7f0404a1_01010034 = 0;
	public static final int attrs01010034To7f0404a1_01010095 = 1;
	public static final int attrs01010034To7f0404a1_01010098 = 2;
	public static final int attrs01010034To7f0404a1_010100ab = 3;
	public static final int attrs01010034To7f0404a1_0101011f = 4;
	public static final int attrs01010034To7f0404a1_0101014f = 5;
	public static final int attrs01010034To7f0404a1_010101e5 = 6;
	public static final int attrs01010034To7f0404a1_7f0400b3 = 7;
	public static final int attrs01010034To7f0404a1_7f0400b4 = 8;
	public static final int attrs01010034To7f0404a1_7f0400b7 = 9;
	public static final int attrs01010034To7f0404a1_7f0400b8 = 10;
	public static final int attrs01010034To7f0404a1_7f0400ba = 11;
	public static final int attrs01010034To7f0404a1_7f0400bb = 12;
	public static final int attrs01010034To7f0404a1_7f0400bc = 13;
	public static final int attrs01010034To7f0404a1_7f0400be = 14;
	public static final int attrs01010034To7f0404a1_7f0400bf = 15;
	public static final int attrs01010034To7f0404a1_7f0400c0 = 16;
	public static final int attrs01010034To7f0404a1_7f0400c1 = 17;
	public static final int attrs01010034To7f0404a1_7f0400c2 = 18;
	public static final int attrs01010034To7f0404a1_7f0400c3 = 19;
	public static final int attrs01010034To7f0404a1_7f0400c4 = 20;
	public static final int attrs01010034To7f0404a1_7f0400c9 = 21;
	public static final int attrs01010034To7f0404a1_7f0400ca = 22;
	public static final int attrs01010034To7f0404a1_7f0400cb = 23;
	public static final int attrs01010034To7f0404a1_7f0400cd = 24;
	public static final int attrs01010034To7f0404a1_7f0400dc = 25;
	public static final int attrs01010034To7f0404a1_7f0400dd = 26;
	public static final int attrs01010034To7f0404a1_7f0400de = 27;
	public static final int attrs01010034To7f0404a1_7f0400df = 28;
	public static final int attrs01010034To7f0404a1_7f0400e0 = 29;
	public static final int attrs01010034To7f0404a1_7f0400e1 = 30;
	public static final int attrs01010034To7f0404a1_7f0400e2 = 31;
	public static final int attrs01010034To7f0404a1_7f0401bd = 32;
	public static final int attrs01010034To7f0404a1_7f040235 = 33;
	public static final int attrs01010034To7f0404a1_7f040243 = 34;
	public static final int attrs01010034To7f0404a1_7f040248 = 35;
	public static final int attrs01010034To7f0404a1_7f0403d0 = 36;
	public static final int attrs01010034To7f0404a1_7f0403f0 = 37;
	public static final int attrs01010034To7f0404a1_7f0403fc = 39;
	public static final int attrs01010034To7f0404a1_7f040492 = 40;
	public static final int attrs01010034To7f0404a1_7f0404a1 = 41;
	/**
	 * The ids 0x7f0403ed and 0x7f040406 sit at positions 4 and 6 here but at 1 and 2 in
	 * attrs7f0400b1To7f040406, so each array needs its own index constants for them.
	 */
	public static final int attrs7f0400b2To7f040406_7f0400b2 = 0;
	public static final int attrs7f0400b2To7f040406_7f0400c5 = 1;
	public static final int attrs7f0400b2To7f040406_7f0400c6 = 2;
	public static final int attrs7f0400b2To7f040406_7f0400c7 = 3;
	public static final int attrs7f0400b2To7f040406_7f0403ed = 4;
	public static final int attrs7f0400b2To7f040406_7f040404 = 5;
	public static final int attrs7f0400b2To7f040406_7f040406 = 6;
	/**
	 * Two-entry array with positions 0 and 1; index 0 reads 2130968792, which is 0x7f0400d8.
	 */
	public static final int attrs7f0400d8To7f0400db_7f0400d8 = 0;
	public static final int attrs7f0400d8To7f0400db_7f0400db = 1;
	/**
	 * Index 1 reads 0x7f040323, the same id that the one-entry attrs7f040323 holds at index 0.
	 */
	public static final int attrs7f0400d9To7f0403ee_7f0400d9 = 0;
	public static final int attrs7f0400d9To7f0403ee_7f040323 = 1;
	public static final int attrs7f0400d9To7f0403ee_7f0403ee = 2;
	/**
	 * attrs7f040060To7f040061 and the one-entry attrs7f040060 both start with 2130968672, which is
	 * 0x7f040060, so index 0 reads the same id from either array.
	 */
	public static final int attrs7f040060To7f040061_7f040060 = 0;
	public static final int attrs7f040060To7f040061_7f040061 = 1;
	/**
	 * The array has 17 entries. The constants cover 0 to 12 and then jump to 15 and 16, so
	 * positions 13 and 14, which hold 0x7f0403f0 and 0x7f0403f3, have no constants. Index 15 reads
	 * 2130969596, which is 0x7f0403fc.
	 */
	public static final int attrs0101000eTo7f0404f2_0101000e = 0;
	public static final int attrs0101000eTo7f0404f2_7f040054 = 1;
	public static final int attrs0101000eTo7f0404f2_7f040055 = 2;
	public static final int attrs0101000eTo7f0404f2_7f04006f = 3;
	public static final int attrs0101000eTo7f0404f2_7f0401ad = 4;
	public static final int attrs0101000eTo7f0404f2_7f0401bd = 5;
	public static final int attrs0101000eTo7f0404f2_7f0401e0 = 6;
	public static final int attrs0101000eTo7f0404f2_7f0401e1 = 7;
	public static final int attrs0101000eTo7f0404f2_7f040235 = 8;
	public static final int attrs0101000eTo7f0404f2_7f040241 = 9;
	public static final int attrs0101000eTo7f0404f2_7f040331 = 10;
	public static final int attrs0101000eTo7f0404f2_7f0403b8 = 11;
	public static final int attrs0101000eTo7f0404f2_7f0403d0 = 12;
	public static final int attrs0101000eTo7f0404f2_7f0403fc = 15;
	public static final int attrs0101000eTo7f0404f2_7f0404f2 = 16;
	public static final int attrs7f040060_7f040060 = 0;
	/**
	 * Only the last two of the eleven entries have constants. Positions 0 to 8 hold 0x010100af and
	 * eight consecutive ids from 2130969064, and none of them has a constant here. Index 9 reads
	 * 2130969210, which is 0x7f04027a.
	 */
	public static final int attrs010100afTo7f0402df_7f04027a = 9;
	public static final int attrs010100afTo7f0402df_7f0402df = 10;
	public static final int attrs01010109To7f04021c_01010109 = 0;
	public static final int attrs01010109To7f04021c_01010200 = 1;
	public static final int attrs01010109To7f04021c_7f04021c = 2;
	/**
	 * One-entry array: index 0 reads 16843296, which is 0x01010220.
	 */
	public static final int attrs01010220_01010220 = 0;
	/**
	 * The constants cover 0 to 16, then 19 and 20, out of 21 entries; positions 17 and 18 hold
	 * 0x7f0403f0 and 0x7f0403f3. Index 8 reads 2130968888, which is 0x7f040138, an id that
	 * attrs7f040133To7f04013d leaves out.
	 */
	public static final int attrs010100d4To7f040429_010100d4 = 0;
	public static final int attrs010100d4To7f040429_010101b7 = 1;
	public static final int attrs010100d4To7f040429_010101b8 = 2;
	public static final int attrs010100d4To7f040429_010101b9 = 3;
	public static final int attrs010100d4To7f040429_010101ba = 4;
	public static final int attrs010100d4To7f040429_010101e5 = 5;
	public static final int attrs010100d4To7f040429_7f040054 = 6;
	public static final int attrs010100d4To7f040429_7f040055 = 7;
	public static final int attrs010100d4To7f040429_7f040138 = 8;
	public static final int attrs010100d4To7f040429_7f0401ad = 9;
	public static final int attrs010100d4To7f040429_7f040242 = 10;
	public static final int attrs010100d4To7f040429_7f040244 = 11;
	public static final int attrs010100d4To7f040429_7f040245 = 12;
	public static final int attrs010100d4To7f040429_7f040246 = 13;
	public static final int attrs010100d4To7f040429_7f040249 = 14;
	public static final int attrs010100d4To7f040429_7f04024a = 15;
	public static final int attrs010100d4To7f040429_7f0403d0 = 16;
	public static final int attrs010100d4To7f040429_7f040428 = 19;
	public static final int attrs010100d4To7f040429_7f040429 = 20;
	public static final int attrs7f0400b1To7f040406_7f0400b1 = 0;
	public static final int attrs7f0400b1To7f040406_7f0403ed = 1;
	public static final int attrs7f0400b1To7f040406_7f040406 = 2;
	/**
	 * In this ten-entry array the constants start at 1 and skip 5. Position 0 holds 16843277,
	 * which is 0x0101020d, and position 5 holds 2130969456, which is 0x7f040370; neither has a
	 * constant here. Index 6 reads 2130969538, which is 0x7f0403c2.
	 */
	public static final int attrs0101020dTo7f040515_7f040173 = 1;
	public static final int attrs0101020dTo7f040515_7f040174 = 2;
	public static final int attrs0101020dTo7f040515_7f040175 = 3;
	public static final int attrs0101020dTo7f040515_7f040176 = 4;
	public static final int attrs0101020dTo7f040515_7f0403c2 = 6;
	public static final int attrs0101020dTo7f040515_7f040513 = 7;
	public static final int attrs0101020dTo7f040515_7f040514 = 8;
	public static final int attrs0101020dTo7f040515_7f040515 = 9;
	/**
	 * The four framework ids 0x010101b7 to 0x010101ba sit at positions 0 to 3 here. In
	 * attrs010100d4To7f040429 they sit at 1 to 4, one place later, because 0x010100d4 comes first
	 * there.
	 */
	public static final int attrs010101b7To7f040280_010101b7 = 0;
	public static final int attrs010101b7To7f040280_010101b8 = 1;
	public static final int attrs010101b7To7f040280_010101b9 = 2;
	public static final int attrs010101b7To7f040280_010101ba = 3;
	public static final int attrs010101b7To7f040280_7f040267 = 4;
	public static final int attrs010101b7To7f040280_7f040273 = 5;
	public static final int attrs010101b7To7f040280_7f040274 = 6;
	public static final int attrs010101b7To7f040280_7f04027b = 7;
	public static final int attrs010101b7To7f040280_7f04027c = 8;
	public static final int attrs010101b7To7f040280_7f040280 = 9;
	/**
	 * attrs7f040090To7f0404f3 and otherAttrs7f040090To7f0404f3 list the same two ids in the same
	 * order and have equal index constants. They are still two separate array objects, so a write
	 * to the elements of one is not seen through the other.
	 */
	public static final int attrs7f040090To7f0404f3_7f040090 = 0;
	public static final int attrs7f040090To7f0404f3_7f0404f3 = 1;
	public static final int otherAttrs7f040090To7f0404f3_7f040090 = 0;
	public static final int otherAttrs7f040090To7f0404f3_7f0404f3 = 1;
	/**
	 * Holds only 0x7f0403f0 and 0x7f0403f3. In several larger arrays these two ids fill the
	 * positions that lack constants, such as 13 and 14 in attrs0101000eTo7f0404f2.
	 */
	public static final int attrs7f0403f0To7f0403f3_7f0403f0 = 0;
	public static final int attrs7f0403f0To7f0403f3_7f0403f3 = 1;
	/**
	 * This array and attrs01010034To7f0402de differ only at position 0, 16843958 against 16842804.
	 * Both hold 0x0101057f and 0x7f0402de at positions 1 and 2, so their index constants have
	 * equal values.
	 */
	public static final int attrs010104b6To7f0402de_010104b6 = 0;
	public static final int attrs010104b6To7f0402de_0101057f = 1;
	public static final int attrs010104b6To7f0402de_7f0402de = 2;
	public static final int attrs01010034To7f0402de_01010034 = 0;
	public static final int attrs01010034To7f0402de_0101057f = 1;
	public static final int attrs01010034To7f0402de_7f0402de = 2;
	/**
	 * Three entries at positions 0 to 2; index 1 reads 2130969649, which is 0x7f040431.
	 */
	public static final int attrs7f040369To7f0404bb_7f040369 = 0;
	public static final int attrs7f040369To7f0404bb_7f040431 = 1;
	public static final int attrs7f040369To7f0404bb_7f0404bb = 2;
	/**
	 * The array has 34 entries, with constants 0 to 26 and 29 to 33; positions 27 and 28 hold
	 * 0x7f0403f0 and 0x7f0403f3. Index 29 reads 2130969643, which is 0x7f04042b.
	 */
	public static final int attrs010100b3To7f0404d0_010100b3 = 0;
	public static final int attrs010100b3To7f0404d0_010100d4 = 1;
	public static final int attrs010100b3To7f0404d0_010100dd = 2;
	public static final int attrs010100b3To7f0404d0_0101011f = 3;
	public static final int attrs010100b3To7f0404d0_7f040072 = 4;
	public static final int attrs010100b3To7f0404d0_7f04018f = 5;
	public static final int attrs010100b3To7f0404d0_7f040190 = 6;
	public static final int attrs010100b3To7f0404d0_7f0401a2 = 7;
	public static final int attrs010100b3To7f0404d0_7f0401ad = 8;
	public static final int attrs010100b3To7f0404d0_7f04022e = 9;
	public static final int attrs010100b3To7f0404d0_7f040266 = 10;
	public static final int attrs010100b3To7f0404d0_7f040268 = 11;
	public static final int attrs010100b3To7f0404d0_7f04026a = 12;
	public static final int attrs010100b3To7f0404d0_7f04026b = 13;
	public static final int attrs010100b3To7f0404d0_7f04026c = 14;
	public static final int attrs010100b3To7f0404d0_7f04026d = 15;
	public static final int attrs010100b3To7f0404d0_7f040273 = 16;
	public static final int attrs010100b3To7f0404d0_7f040274 = 17;
	public static final int attrs010100b3To7f0404d0_7f040275 = 18;
	public static final int attrs010100b3To7f0404d0_7f040276 = 19;
	public static final int attrs010100b3To7f0404d0_7f040277 = 20;
	public static final int attrs010100b3To7f0404d0_7f040278 = 21;
	public static final int attrs010100b3To7f0404d0_7f040279 = 22;
	public static final int attrs010100b3To7f0404d0_7f04027d = 23;
	public static final int attrs010100b3To7f0404d0_7f040280 = 24;
	public static final int attrs010100b3To7f0404d0_7f040281 = 25;
	public static final int attrs010100b3To7f0404d0_7f040338 = 26;
	public static final int attrs010100b3To7f0404d0_7f04042b = 29;
	public static final int attrs010100b3To7f0404d0_7f04042c = 30;
	public static final int attrs010100b3To7f0404d0_7f04042d = 31;
	public static final int attrs010100b3To7f0404d0_7f04042e = 32;
	public static final int attrs010100b3To7f0404d0_7f0404d0 = 33;
	/**
	 * Each of these three one-entry arrays has only index 0; for example, attrs7f040260 holds
	 * 2130969184, which is 0x7f040260.
	 */
	public static final int attrs7f040323_7f040323 = 0;
	public static final int attrs7f040260_7f040260 = 0;
	public static final int attrs7f040067_7f040067 = 0;
	/**
	 * The ids run from 0x7f040133 to 0x7f04013d but skip 0x7f040138. Up to index 4, the index
	 * equals the low hex digits minus 0x133; from index 5 on, it is one less. Index 5 reads
	 * 2130968889, which is 0x7f040139.
	 */
	public static final int attrs7f040133To7f04013d_7f040133 = 0;
	public static final int attrs7f040133To7f04013d_7f040134 = 1;
	public static final int attrs7f040133To7f04013d_7f040135 = 2;
	public static final int attrs7f040133To7f04013d_7f040136 = 3;
	public static final int attrs7f040133To7f04013d_7f040137 = 4;
	public static final int attrs7f040133To7f04013d_7f040139 = 5;
	public static final int attrs7f040133To7f04013d_7f04013a = 6;
	public static final int attrs7f040133To7f04013d_7f04013b = 7;
	public static final int attrs7f040133To7f04013d_7f04013c = 8;
	public static final int attrs7f040133To7f04013d_7f04013d = 9;
	/**
	 * Eight entries at positions 0 to 7. 0x7f0401ad sits at index 6 here but at indices 3, 4, 8
	 * and 9 in other arrays of this class, so each index is tied to its own array.
	 */
	public static final int attrs0101011fTo7f04032d_0101011f = 0;
	public static final int attrs0101011fTo7f04032d_7f040025 = 1;
	public static final int attrs0101011fTo7f04032d_7f040039 = 2;
	public static final int attrs0101011fTo7f04032d_7f040051 = 3;
	public static final int attrs0101011fTo7f04032d_7f040054 = 4;
	public static final int attrs0101011fTo7f04032d_7f040055 = 5;
	public static final int attrs0101011fTo7f04032d_7f0401ad = 6;
	public static final int attrs0101011fTo7f04032d_7f04032d = 7;
	/**
	 * Holds three framework ids only. Index 2 reads 16843087, which is 0x0101014f; that id is also
	 * at position 5 of attrs01010034To7f0404a1.
	 */
	public static final int attrs01010002To0101014f_01010002 = 0;
	public static final int attrs01010002To0101014f_010100f2 = 1;
	public static final int attrs01010002To0101014f_0101014f = 2;
	/**
	 * The array has 26 entries. Ids run without breaks from 0x7f040444 to 0x7f040459 at indices 0
	 * to 21. 0x7f04045a and 0x7f04045c are absent, so index 22 reads 0x7f04045b and indices 23 to
	 * 25 read 0x7f04045d to 0x7f04045f.
	 */
	public static final int attrs7f040444To7f04045f_7f040444 = 0;
	public static final int attrs7f040444To7f04045f_7f040445 = 1;
	public static final int attrs7f040444To7f04045f_7f040446 = 2;
	public static final int attrs7f040444To7f04045f_7f040447 = 3;
	public static final int attrs7f040444To7f04045f_7f040448 = 4;
	public static final int attrs7f040444To7f04045f_7f040449 = 5;
	public static final int attrs7f040444To7f04045f_7f04044a = 6;
	public static final int attrs7f040444To7f04045f_7f04044b = 7;
	public static final int attrs7f040444To7f04045f_7f04044c = 8;
	public static final int attrs7f040444To7f04045f_7f04044d = 9;
	public static final int attrs7f040444To7f04045f_7f04044e = 10;
	public static final int attrs7f040444To7f04045f_7f04044f = 11;
	public static final int attrs7f040444To7f04045f_7f040450 = 12;
	public static final int attrs7f040444To7f04045f_7f040451 = 13;
	public static final int attrs7f040444To7f04045f_7f040452 = 14;
	public static final int attrs7f040444To7f04045f_7f040453 = 15;
	public static final int attrs7f040444To7f04045f_7f040454 = 16;
	public static final int attrs7f040444To7f04045f_7f040455 = 17;
	public static final int attrs7f040444To7f04045f_7f040456 = 18;
	public static final int attrs7f040444To7f04045f_7f040457 = 19;
	public static final int attrs7f040444To7f04045f_7f040458 = 20;
	public static final int attrs7f040444To7f04045f_7f040459 = 21;
	public static final int attrs7f040444To7f04045f_7f04045b = 22;
	public static final int attrs7f040444To7f04045f_7f04045d = 23;
	public static final int attrs7f040444To7f04045f_7f04045e = 24;
	public static final int attrs7f040444To7f04045f_7f04045f = 25;
	/**
	 * Sixteen entries but only thirteen constants. Positions 11, 13 and 15 have none; the last of
	 * these holds 2130969756, which is 0x7f04049c from the array's name. Index 12 reads
	 * 2130969104, which is 0x7f040210.
	 */
	public static final int attrs01010095To7f04049c_01010095 = 0;
	public static final int attrs01010095To7f04049c_01010096 = 1;
	public static final int attrs01010095To7f04049c_01010097 = 2;
	public static final int attrs01010095To7f04049c_01010098 = 3;
	public static final int attrs01010095To7f04049c_0101009a = 4;
	public static final int attrs01010095To7f04049c_0101009b = 5;
	public static final int attrs01010095To7f04049c_01010161 = 6;
	public static final int attrs01010095To7f04049c_01010162 = 7;
	public static final int attrs01010095To7f04049c_01010163 = 8;
	public static final int attrs01010095To7f04049c_01010164 = 9;
	public static final int attrs01010095To7f04049c_010103ac = 10;
	public static final int attrs01010095To7f04049c_7f040210 = 12;
	public static final int attrs01010095To7f04049c_7f040465 = 14;
	public static final int attrs7f040497_7f040497 = 0;
	/**
	 * The array has 65 entries. The constants cover 0 to 54 and 57 to 64, so positions 55 and 56,
	 * which hold 0x7f0403f0 and 0x7f0403f3, have none. Index 57 reads 2130969626, which is
	 * 0x7f04041a, and index 64, the last, reads 0x7f040437.
	 */
	public static final int attrs0101000eTo7f040437_0101000e = 0;
	public static final int attrs0101000eTo7f040437_0101009a = 1;
	public static final int attrs0101000eTo7f040437_0101011f = 2;
	public static final int attrs0101000eTo7f040437_0101013f = 3;
	public static final int attrs0101000eTo7f040437_01010150 = 4;
	public static final int attrs0101000eTo7f040437_7f040076 = 5;
	public static final int attrs0101000eTo7f040437_7f040077 = 6;
	public static final int attrs0101000eTo7f040437_7f040078 = 7;
	public static final int attrs0101000eTo7f040437_7f040079 = 8;
	public static final int attrs0101000eTo7f040437_7f04007a = 9;
	public static final int attrs0101000eTo7f040437_7f04007b = 10;
	public static final int attrs0101000eTo7f040437_7f04007c = 11;
	public static final int attrs0101000eTo7f040437_7f04007d = 12;
	public static final int attrs0101000eTo7f040437_7f04007e = 13;
	public static final int attrs0101000eTo7f040437_7f04007f = 14;
	public static final int attrs0101000eTo7f040437_7f040080 = 15;
	public static final int attrs0101000eTo7f040437_7f04013e = 16;
	public static final int attrs0101000eTo7f040437_7f04013f = 17;
	public static final int attrs0101000eTo7f040437_7f040140 = 18;
	public static final int attrs0101000eTo7f040437_7f040141 = 19;
	public static final int attrs0101000eTo7f040437_7f040142 = 20;
	public static final int attrs0101000eTo7f040437_7f040143 = 21;
	public static final int attrs0101000eTo7f040437_7f0401b5 = 22;
	public static final int attrs0101000eTo7f040437_7f0401b6 = 23;
	public static final int attrs0101000eTo7f040437_7f0401b7 = 24;
	public static final int attrs0101000eTo7f040437_7f0401b8 = 25;
	public static final int attrs0101000eTo7f040437_7f0401b9 = 26;
	public static final int attrs0101000eTo7f040437_7f0401ba = 27;
	public static final int attrs0101000eTo7f040437_7f0401c1 = 28;
	public static final int attrs0101000eTo7f040437_7f0401c2 = 29;
	public static final int attrs0101000eTo7f040437_7f0401c3 = 30;
	public static final int attrs0101000eTo7f040437_7f0401c4 = 31;
	public static final int attrs0101000eTo7f040437_7f0401c5 = 32;
	public static final int attrs0101000eTo7f040437_7f0401c6 = 33;
	public static final int attrs0101000eTo7f040437_7f0401c7 = 34;
	public static final int attrs0101000eTo7f040437_7f0401cb = 35;
	public static final int attrs0101000eTo7f040437_7f040230 = 36;
	public static final int attrs0101000eTo7f040437_7f040231 = 37;
	public static final int attrs0101000eTo7f040437_7f040232 = 38;
	public static final int attrs0101000eTo7f040437_7f040233 = 39;
	public static final int attrs0101000eTo7f040437_7f040239 = 40;
	public static final int attrs0101000eTo7f040437_7f04023a = 41;
	public static final int attrs0101000eTo7f040437_7f04023b = 42;
	public static final int attrs0101000eTo7f040437_7f04023c = 43;
	public static final int attrs0101000eTo7f040437_7f04038a = 44;
	public static final int attrs0101000eTo7f040437_7f04038b = 45;
	public static final int attrs0101000eTo7f040437_7f04038c = 46;
	public static final int attrs0101000eTo7f040437_7f04038d = 47;
	public static final int attrs0101000eTo7f040437_7f04038e = 48;
	public static final int attrs0101000eTo7f040437_7f04039d = 49;
	public static final int attrs0101000eTo7f040437_7f04039e = 50;
	public static final int attrs0101000eTo7f040437_7f04039f = 51;
	public static final int attrs0101000eTo7f040437_7f0403b4 = 52;
	public static final int attrs0101000eTo7f040437_7f0403b5 = 53;
	public static final int attrs0101000eTo7f040437_7f0403b6 = 54;
	public static final int attrs0101000eTo7f040437_7f04041a = 57;
	public static final int attrs0101000eTo7f040437_7f04041b = 58;
	public static final int attrs0101000eTo7f040437_7f04041c = 59;
	public static final int attrs0101000eTo7f040437_7f04041d = 60;
	public static final int attrs0101000eTo7f040437_7f04041e = 61;
	public static final int attrs0101000eTo7f040437_7f040435 = 62;
	public static final int attrs0101000eTo7f040437_7f040436 = 63;
	public static final int attrs0101000eTo7f040437_7f040437 = 64;
	/**
	 * 0x01010034 is at index 0 of this array and also of attrs01010034To7f0402de and
	 * attrs01010034To7f0404a1.
	 */
	public static final int attrs01010034To7f0401bc_01010034 = 0;
	public static final int attrs01010034To7f0401bc_7f0401bb = 1;
	public static final int attrs01010034To7f0401bc_7f0401bc = 2;
	/**
	 * The decimal literals are the hex ids from the names. Framework ids add their low 16 bits to
	 * 16842752 (0x01010000), and app ids add theirs to 2130968576 (0x7f040000). For example,
	 * 0x7f0401ad becomes 2130968576 + 429 = 2130969005, which is position 3 here. In this array
	 * the 0x0101 ids come before the 0x7f04 ids.
	 */
	public static final int[] attrs010100d4To7f040426 = new int[] { 16842964, 16843919, 16844096, 2130969005, 2130969034, 2130969305, 2130969306, 2130969638 };
	public static final int[] attrs7f0402d5To7f0402d7 = new int[] { 2130969301, 2130969302, 2130969303 };
	public static final int[] attrs7f04004cTo7f0404f8 = new int[] { 2130968652, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130969151, 2130969152, 2130969391, 2130969458, 2130969847, 2130969848 };
	public static final int[] attrs0101011fTo7f0403f3 = new int[] { 16843039, 16843040, 16843840, 2130968660, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968680, 2130968681, 2130968682, 2130969127, 2130969472, 2130969474, 2130969475, 2130969478, 2130969584, 2130969587 };
	/**
	 * Positions 37 and 38 hold 2130969584 and 2130969587; only position 37 has an index constant.
	 */
	public static final int[] attrs01010034To7f0404a1 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968755, 2130968756, 2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968777, 2130968778, 2130968779, 2130968781, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130969021, 2130969141, 2130969155, 2130969160, 2130969552, 2130969584, 2130969587, 2130969596, 2130969746, 2130969761 };
	public static final int[] attrs7f0400b2To7f040406 = new int[] { 2130968754, 2130968773, 2130968774, 2130968775, 2130969581, 2130969604, 2130969606 };
	public static final int[] attrs7f0400d8To7f0400db = new int[] { 2130968792, 2130968795 };
	public static final int[] attrs7f0400d9To7f0403ee = new int[] { 2130968793, 2130969379, 2130969582 };
	public static final int[] attrs7f040060To7f040061 = new int[] { 2130968672, 2130968673 };
	public static final int[] attrs0101000eTo7f0404f2 = new int[] { 16842766, 2130968660, 2130968661, 2130968687, 2130969005, 2130969021, 2130969056, 2130969057, 2130969141, 2130969153, 2130969393, 2130969528, 2130969552, 2130969584, 2130969587, 2130969596, 2130969842 };
	public static final int[] attrs7f040060 = new int[] { 2130968672 };
	/**
	 * Positions 1 to 8 are eight consecutive ids, 2130969064 to 2130969071, which is 0x7f0401e8 to
	 * 0x7f0401ef; none of them has an index constant.
	 */
	public static final int[] attrs010100afTo7f0402df = new int[] { 16842927, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969210, 2130969311 };
	public static final int[] attrs01010109To7f04021c = new int[] { 16843017, 16843264, 2130969116 };
	public static final int[] attrs01010220 = new int[] { 16843296 };
	public static final int[] attrs010100d4To7f040429 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661, 2130968888, 2130969005, 2130969154, 2130969156, 2130969157, 2130969158, 2130969161, 2130969162, 2130969552, 2130969584, 2130969587, 2130969640, 2130969641 };
	public static final int[] attrs7f0400b1To7f040406 = new int[] { 2130968753, 2130969581, 2130969606 };
	public static final int[] attrs0101020dTo7f040515 = new int[] { 16843277, 2130968947, 2130968948, 2130968949, 2130968950, 2130969456, 2130969538, 2130969875, 2130969876, 2130969877 };
	public static final int[] attrs010101b7To7f040280 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969191, 2130969203, 2130969204, 2130969211, 2130969212, 2130969216 };
	public static final int[] attrs7f040090To7f0404f3 = new int[] { 2130968720, 2130969843 };
	public static final int[] otherAttrs7f040090To7f0404f3 = new int[] { 2130968720, 2130969843 };
	public static final int[] attrs7f0403f0To7f0403f3 = new int[] { 2130969584, 2130969587 };
	public static final int[] attrs010104b6To7f0402de = new int[] { 16843958, 16844159, 2130969310 };
	public static final int[] attrs01010034To7f0402de = new int[] { 16842804, 16844159, 2130969310 };
	public static final int[] attrs7f040369To7f0404bb = new int[] { 2130969449, 2130969649, 2130969787 };
	/**
	 * 2130969584 and 2130969587 sit at positions 27 and 28, between 2130969400 and 2130969643, and
	 * neither has an index constant.
	 */
	public static final int[] attrs010100b3To7f0404d0 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968690, 2130968975, 2130968976, 2130968994, 2130969005, 2130969134, 2130969190, 2130969192, 2130969194, 2130969195, 2130969196, 2130969197, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969213, 2130969216, 2130969217, 2130969400, 2130969584, 2130969587, 2130969643, 2130969644, 2130969645, 2130969646, 2130969808 };
	public static final int[] attrs7f040323 = new int[] { 2130969379 };
	public static final int[] attrs7f040260 = new int[] { 2130969184 };
	public static final int[] attrs7f040067 = new int[] { 2130968679 };
	public static final int[] attrs7f040133To7f04013d = new int[] { 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893 };
	public static final int[] attrs0101011fTo7f04032d = new int[] { 16843039, 2130968613, 2130968633, 2130968657, 2130968660, 2130968661, 2130969005, 2130969389 };
	public static final int[] attrs01010002To0101014f = new int[] { 16842754, 16842994, 16843087 };
	/**
	 * The breaks in the run show as the jumps from 2130969689 to 2130969691 and from 2130969691 to
	 * 2130969693.
	 */
	public static final int[] attrs7f040444To7f04045f = new int[] { 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969691, 2130969693, 2130969694, 2130969695 };
	public static final int[] attrs01010095To7f04049c = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969104, 2130969113, 2130969701, 2130969756 };
	public static final int[] attrs7f040497 = new int[] { 2130969751 };
	/**
	 * Of the 65 values, the first five are framework ids, from 16842766 (0x0101000e) to 16843088
	 * (0x01010150); the other sixty are 0x7f04 ids.
	 */
	public static final int[] attrs0101000eTo7f040437 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969035, 2130969136, 2130969137, 2130969138, 2130969139, 2130969145, 2130969146, 2130969147, 2130969148, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969501, 2130969502, 2130969503, 2130969524, 2130969525, 2130969526, 2130969584, 2130969587, 2130969626, 2130969627, 2130969628, 2130969629, 2130969630, 2130969653, 2130969654, 2130969655 };
	public static final int[] attrs01010034To7f0401bc = new int[] { 16842804, 2130969019, 2130969020 };
}
