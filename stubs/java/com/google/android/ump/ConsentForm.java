// Stand-in for UMP's ConsentForm: only its dismissed-listener type is used (no form is ever shown).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
