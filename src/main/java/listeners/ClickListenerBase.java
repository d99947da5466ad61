package listeners;

import android.view.View;

public abstract class ClickListenerBase implements View.OnClickListener {
    protected abstract void handleClick(View view);

    @Override
    public void onClick(View view) {
        handleClick(view);
    }
}
