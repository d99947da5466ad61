package io.raldelor.bimmerlink.androidAuto;

import android.content.Context;

import io.raldelor.bimmerlink.R;

enum FlapState {
    unknown(R.string.state_unknown),
    auto(R.string.auto),
    open(R.string.open),
    closed(R.string.flap_closed),
    executing(R.string.state_executing);

    private final int textId;

    FlapState(int textId) {
        this.textId = textId;
    }

    String getDisplayText(Context context) {
        return context.getString(textId);
    }
}
