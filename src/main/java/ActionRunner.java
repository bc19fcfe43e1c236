// Runs the runner's tasks: audio dispatch, the enable toggle, the command factory and slot lookup.
public final class ActionRunner {
    public boolean enabled;
    public ValueTable buffer;
    public Archive primary;
    public Archive secondary;
    public TaskQueue state;
    public byte mode;
    public Bounds bounds;
    public Anchor audioState;
    public Context context;
    public ValueTable table;
    public Chunk chunk;

    public static void runAudioTask(boolean withDisplay, ActionRunner runner) {
        AudioTask task = (AudioTask) resolve(0, runner.chunk.source);
        if (withDisplay) {
            dispatch((DisplayHandler) Core.display.handler, task);
            return;
        }
        dispatch((Listener) null, (Callback) task);
    }

    public static void setEnabled(boolean enable, ActionRunner runner) {
        runner.enabled = enable;
        if (!enable) {
            release(runner.context.resource);
        }
    }

    public static Command createTask(int index, ActionRunner runner) {
        Command command = null;
        ShaderProgram program = Core.currentProgram();
        switch (index) {
            case -72:
                command = new Ending(26, 90123, -103, -97, 14);
                break;
            case -71:
                command = new PollTask(19, 106509);
                break;
            case -61:
                command = new Ending(25, 90123, -102, -12, 13);
                break;
            case -60:
                command = new Ending(24, 90123, -16, -97, 12);
                break;
            case -59:
                command = new Ending(22, 90123, -96, -97, 10);
                break;
            case -58:
                command = new ReadTask(11, 57351);
                break;
            case -57:
                command = new WriteTask(13, 65544);
                break;
            case -56:
                command = new SyncTask(15, 73737);
                break;
            case -54:
                command = new ClockTask(28, Core.currentTime());
                break;
            case -53:
                command = new FlushTask(9, 49158);
                break;
            case -52:
                command = new BufferTask(4, 24579, 6050);
                break;
            case -51:
                command = new ResetTask(6, 98316);
                break;
            case -45:
                command = new IdleTask(2, 40965, 3000);
                break;
            case -15:
                command = new Ending(23, 90123, -96, -97, 17);
                break;
            case -14:
                command = new Ending(24, 90123, -105, -97, 16);
                break;
            case -11:
                command = new RetryTask(34, 163860);
                break;
            case -10:
                if (program.kind == 0) {
                    command = new OpenTask(32, 180246);
                    break;
                }
                command = new CloseTask(33, 196632);
                break;
            case -7:
                command = new Ending(23, 90123, -8, -97, 11);
                break;
            case -4:
                command = new Ending(26, 90123, -5, -97, 15);
                break;
            case -3:
                command = new QueueTask(12, 155667);
                break;
            default:
                break;
        }
        // Indices not handled above are built elsewhere.
        if (command == null) {
            command = buildCommand(index, runner);
        }
        return command;
    }

    public static int lookupSlot(int index, ActionRunner runner) {
        int slot = Core.hash(index, runner.buffer) % (runner.table.count - 0);
        return runner.table.values[slot];
    }

    private static void applyFlagAction(ShaderProgram program, ActionRunner runner) {
        if (program.linked) {
            Core.runAction(-11, runner);
            return;
        }
        Core.runAction(-10, runner);
    }

    public static void delegateState(int index, boolean flag, ActionRunner runner) {
        Core.setState(index, flag, runner);
    }
}
