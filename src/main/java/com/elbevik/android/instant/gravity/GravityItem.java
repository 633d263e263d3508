package com.elbevik.android.instant.gravity;

import android.content.Context;
import android.content.res.Resources;

/**
 * A spinner choice: a string resource as its label, and the integer resource of the same name
 * as its value
 */
public final class GravityItem {
    private final Context context;
    private final int resId;

    public GravityItem(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    /**
     * Looks up an integer resource with the same entry name as resId. If none exists,
     * getIdentifier returns 0 and getInteger throws.
     */
    public final int getIntegerValue() {
        Resources res = context.getResources();
        return res.getInteger(res.getIdentifier(res.getResourceEntryName(resId), "integer", context.getPackageName()));
    }

    public final int getResId() {
        return resId;
    }

    /**
     * Equality compares the resolved integers, not resId.
     */
    @Override
    public final boolean equals(Object object) {
        return object instanceof GravityItem && ((GravityItem)object).getIntegerValue() == getIntegerValue();
    }

    @Override
    public final String toString() {
        // resId must name a string resource; it becomes the spinner label.
        return context.getResources().getString(resId);
    }
}
