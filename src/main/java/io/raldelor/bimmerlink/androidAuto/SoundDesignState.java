package io.raldelor.bimmerlink.androidAuto;

import android.content.Context;

import io.raldelor.bimmerlink.R;

enum SoundDesignState {
    unknown(R.string.state_unknown),
    on(R.string.on),
    off(R.string.off),
    executing(R.string.state_executing);

    private final int textId;

    SoundDesignState(int textId) {
        this.textId = textId;
    }

    String getDisplayText(Context context) {
        return context.getString(textId);
    }
}
