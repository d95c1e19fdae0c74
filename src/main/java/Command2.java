import javax.microedition.lcdui.Command;

/**
 * A command that carries the browser's action code. As a soft key it is painted by the canvas and
 * its id goes to the action dispatch; on lcdui screens the id selects the handler in
 * commandAction. An id of -1 means the command has no action code of its own.
 */
public final class Command2 extends Command {
    /** the action code, -1 for none */
    public short id;

    /**
     * A soft-key command: a plain SCREEN command of priority 1.
     */
    public Command2(String label, short id) {
        // Soft keys all share type SCREEN and priority 1. Their order comes from the canvas, not
        // from lcdui.
        this(label, id, Command.SCREEN, 1);
    }

    public Command2(String label, short id, int commandType, int priority) {
        super(label, commandType, priority);
        // The id is used only for the browser's dispatch; lcdui sees only the label, type and
        // priority.
        this.id = id;
    }
}
