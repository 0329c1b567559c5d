/*
 * Array adapter that lists the given items in the certificate spinner, using the supplied row
 * layout.
 */
package com.calsanix.quavevia.approval.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CertificateAdapter extends ArrayAdapter {

    CertificateAdapter(ApprovalRequestDialog listener, Context context, int resource, ArrayList arrayList) {
        super(context, resource, arrayList);
    }
}
