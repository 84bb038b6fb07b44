/*
 * Checks the pure formatting and mapping helpers of DialogUtils: durations, member type codes,
 * bill item summaries, amounts, file sizes and file-type icons. The default locale is pinned to US
 * and the amount format is rebuilt around each test, so separators are predictable and the
 * machine's own locale is restored afterwards.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;

import com.branenex.model.ApartmentMemberType;
import com.branenex.model.SocietyBillItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogRulesTest {

    private Locale savedLocale;

    @Before
    public void useEnglishNumbers() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // initAmountFormat runs after setDefault, so the amount format is built for the US locale,
        // not the one in force before.
        DialogUtils.initAmountFormat();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
        // The amount format is rebuilt once the locale is restored, so later tests see the
        // machine's own separators again.
        DialogUtils.initAmountFormat();
    }

    @Test
    public void durationsNameTheTwoLargestUnits() {
        assertEquals("1 seconds", DialogUtils.formatDuration(1));
        // 60999 − 1000 = 59999 ms, which is cut down to 59 seconds, not rounded up to a minute.
        assertEquals("59 seconds", DialogUtils.formatElapsed(1000L, 60999L));
        assertEquals("1 minute", DialogUtils.formatDuration(60));
        assertEquals("59 minutes", DialogUtils.formatDuration(3599));
        assertEquals("1 hour", DialogUtils.formatDuration(3600));
        assertEquals("2 hours 1 minute", DialogUtils.formatDuration(7260));
        assertEquals("23 hours 59 minutes", DialogUtils.formatDuration(86399));
        // Only the two largest units are named. 86400 + 3540 s is 1 day, 0 hours and 59 minutes,
        // and with zero hours the result is "1 day" alone. In the same way, 90061 = 1 day 1 hour 1
        // minute 1 second gives "1 day 1 hour".
        assertEquals("1 day", DialogUtils.formatDuration(86400 + 59 * 60));
        assertEquals("1 day 1 hour", DialogUtils.formatDuration(90061));
        assertEquals("2 days 2 hours", DialogUtils.formatDuration(180000));
    }

    @Test
    public void memberCodesRoundTripToTypeAndRelationship() {
        // Owner takes relationships 0 to 2 and Tenant 0 to 1. Each one must turn into a code and
        // back to the same type and relationship.
        int[][] relations = {{0, 1, 2}, {0, 1}};
        ApartmentMemberType[] types = {ApartmentMemberType.Owner, ApartmentMemberType.Tenant};
        for (int t = 0; t < types.length; t++) {
            for (int relation : relations[t]) {
                int code = DialogUtils.memberTypeCode(types[t], relation);
                assertEquals(types[t], DialogUtils.memberTypeFromCode(code));
                assertEquals(relation, DialogUtils.memberTypeCodeOf(code));
            }
        }
        // The codes pinned below are Owner with relationship 2 → 1, Owner with relationship 1 → 2
        // and Manager → 5. Both 5 and the out-of-range −1 decode to Manager, and code 5 has
        // relationship 0.
        assertEquals(1, DialogUtils.memberTypeCode(ApartmentMemberType.Owner, 2));
        assertEquals(2, DialogUtils.memberTypeCode(ApartmentMemberType.Owner, 1));
        assertEquals(5, DialogUtils.memberTypeCode(ApartmentMemberType.Manager, 0));
        assertEquals(ApartmentMemberType.Manager, DialogUtils.memberTypeFromCode(5));
        assertEquals(ApartmentMemberType.Manager, DialogUtils.memberTypeFromCode(-1));
        assertEquals(0, DialogUtils.memberTypeCodeOf(5));
    }

    private static List<SocietyBillItem> items(String... descriptions) {
        List<SocietyBillItem> list = new ArrayList<>();
        for (String description : descriptions) {
            SocietyBillItem item = new SocietyBillItem();
            item.description = description;
            // A description that starts with "#" gets category 1 and every other one gets category
            // 0, which is how the bill-item test mixes the two kinds.
            item.category = description.startsWith("#") ? 1 : 0;
            list.add(item);
        }
        return list;
    }

    @Test
    public void billItemsAreJoinedUpToFiveThenCounted() {
        assertEquals("#late fee", DialogUtils.describeBillItems(items("#late fee")));
        assertEquals("a and b", DialogUtils.describeBillItems(items("a", "b")));
        assertEquals("a, b, c, d and e", DialogUtils.describeBillItems(items("a", "b", "c", "d", "e")));
        // Past five items, only the first five are joined and the rest are counted: 8 − 5 = 3
        // gives "... +3 more".
        assertEquals("a, b, c, d, e... +3 more",
                DialogUtils.describeBillItems(items("a", "b", "c", "d", "e", "f", "g", "h")));
        // Skipped items still count toward the size, so the last shown item gets ", ".
        assertEquals("a, b", DialogUtils.describeBillItems(items("#fee", "a", "b")));
    }

    @Test
    public void amountsAndSizesFollowTheLocale() {
        assertEquals(new BigDecimal("1234.5"), DialogUtils.parseAmount("1,234.5"));
        // Parsing keeps the leading number and ignores trailing text, so "12abc" gives 12.0. Text
        // with no number gives zero rather than failing.
        assertEquals(new BigDecimal("12.0"), DialogUtils.parseAmount("12abc"));
        assertEquals(BigDecimal.ZERO, DialogUtils.parseAmount("abc"));
        assertEquals("5.00", DialogUtils.formatAmount(new BigDecimal("5")));
        assertEquals("1,234.50", DialogUtils.formatAmount(new BigDecimal("1234.5")));

        assertEquals("0", DialogUtils.formatFileSize(0));
        assertEquals("0", DialogUtils.formatFileSize(-5));
        // Sizes under 1024 are shown as bytes with grouping. Larger sizes are divided by powers of
        // 1024 to one decimal, for example 1536/1024 = 1.5 KB and 3000000/1048576 ≈ 2.86, shown as
        // 2.9 MB. Zero and negative sizes give "0".
        assertEquals("1,023 B", DialogUtils.formatFileSize(1023));
        assertEquals("1 KB", DialogUtils.formatFileSize(1024));
        assertEquals("1.5 KB", DialogUtils.formatFileSize(1536));
        assertEquals("2.9 MB", DialogUtils.formatFileSize(3000000));
    }

    @Test
    public void fileIconsMatchTheLowerCaseExtension() {
        // The extension is read after the last dot and lower-cased, so "backup.tar.zip" maps to
        // zip and "docx" maps to the doc icon. A trailing dot, no dot at all or an unlisted
        // extension gives the unknown icon.
        assertEquals(R.drawable.file_type_jpg, DialogUtils.fileTypeIcon("PHOTO.JPG"));
        assertEquals(R.drawable.file_type_zip, DialogUtils.fileTypeIcon("backup.tar.zip"));
        assertEquals(R.drawable.file_type_doc, DialogUtils.fileTypeIcon("minutes.docx"));
        assertEquals(R.drawable.file_type_unknown, DialogUtils.fileTypeIcon("notes."));
        assertEquals(R.drawable.file_type_unknown, DialogUtils.fileTypeIcon("README"));
        assertEquals(R.drawable.file_type_unknown, DialogUtils.fileTypeIcon("song.flac"));
    }
}
