// Stand-in for the licensing library's LicenseCheckerCallback: only declared as a field by the app, never called.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
}
