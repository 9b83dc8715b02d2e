package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

/**
 * MetaCommand - a wrapper around the existing Command base class, to wrap a more specific command in
 * an instance of Command, so that for example retries can be controlled.
 *
 */
public class MetaCommand extends Command {

    private Command mCommand;

    /**
     * Wraps the given command
     *
     * @param command the command executed in the background by this command
     */
    public MetaCommand(final Command command) {
        mCommand = command;
    }

    @Override
    protected void action(final ICommandCallback callback) {
        // The wrapped command runs on a pool thread and reports straight to this callback, so this
        // command's own timeout and retries apply on top of the wrapped one's.
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                mCommand.execute(callback);
            }
        });
    }

}
