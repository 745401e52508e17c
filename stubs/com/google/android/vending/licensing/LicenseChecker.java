// Stand-in for the licensing library's LicenseChecker: only declared as a field by the app, never called.
package com.google.android.vending.licensing;

public class LicenseChecker {
}
