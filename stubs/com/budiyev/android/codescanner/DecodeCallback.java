// Stand-in for the code scanner library, which no registry serves: told of each code the scanner reports.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {

    void onDecoded(Result result);
}
