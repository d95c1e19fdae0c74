/*
 * Base holder for one view's host, tab, title, menu, soft-key commands, selection and focus
 * indices, scroll offset and bound page. The static images and icon size are shared by all
 * instances. attach, onCommand, handleKey and onMode are empty here.
 */
import javax.microedition.lcdui.Image;

public class ViewState {
   Command2 menuCommand = null;
   Command2 closeCommand = null;
   TreeMenu menu = null;
   AppHost host = null;
   PageCanvas tab = null;
   String title = null;
   short selectedIndex = -1;
   short focusIndex = -1;
   Command2 leftSoftKey = null;
   Command2 rightSoftKey = null;
   Page boundPage = null;
   int scrollOffset = 0;
   public static Image iconImage = null;
   public static Image logoImage = null;
   public static Image backImage = null;
   public static int iconWidth = 0;
   public static int iconHeight = 0;

   public ViewState() {
   }

   public ViewState(AppHost host, PageCanvas tab) {
      this.host = host;
      this.tab = tab;
   }

   public void attach(Page page) {
   }

   public void onCommand(Command2 command) {
   }

   public void handleKey(int keyCode) {
   }

   public void onMode(byte mode) {
   }

   public void setCommands(Command2 left, Command2 right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Only records the page. attach is a separate hook and is not called from here.
    */
   public final void setListener(Page page) {
      this.boundPage = page;
   }
}
