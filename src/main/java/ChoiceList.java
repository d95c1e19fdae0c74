import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * A List whose select action is its own selectCommand: the first command added to it. When the
 * device reports List.SELECT_COMMAND, AppHost.commandAction handles it as that command, so picking
 * a row of an implicit list does what the list's first command does.
 */
public final class ChoiceList extends List {
    /** the list type (Choice.IMPLICIT, EXCLUSIVE or MULTIPLE) */
    public int listType = 0;
    /** the first command added, which a select stands for */
    public Command selectCommand = null;

    /**
     * A ticker is shown only for a non-empty text. The host becomes the command listener.
     */
    public ChoiceList(AppHost host, String ticker, String title, int listType) {
        // listType is kept in its own field as well, so code can test the type without asking
        // lcdui.
        super(title, listType);
        this.listType = listType;
        if (ticker != null && ticker.length() > 0) {
            setTicker(new Ticker(ticker));
        }
        // AppHost is the listener, so List.SELECT_COMMAND reaches AppHost.commandAction and is
        // turned into selectCommand there.
        setCommandListener(host);
    }

    /**
     * Only the first command added ever becomes selectCommand. Later commands, and removing that
     * command, leave it unchanged.
     */
    public final void addCommand(Command cmd) {
        if (selectCommand == null) {
            selectCommand = cmd;
        }
        super.addCommand(cmd);
    }
}
