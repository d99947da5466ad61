package initialization;

import adapter.Adapter;
import command.Completion;

import java.util.List;

// Sends setup commands to the adapter one after another, stopping at the first failure
public class Initializer {
    private final Adapter adapter;
    private final List<InitParams> commands;
    private int index;

    public Initializer(Adapter adapter, List<InitParams> commands) {
        this.adapter = adapter;
        this.commands = commands;
    }

    public void start(final InitCallback callback) {
        index = 0;
        next(callback);
    }

    private void next(final InitCallback callback) {
        if (index >= commands.size()) {
            callback.onSuccess();
            return;
        }

        adapter.sendAndValidate(commands.get(index++), new Completion() {
            @Override
            public void onSuccess() {
                next(callback);
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }
        });
    }
}
