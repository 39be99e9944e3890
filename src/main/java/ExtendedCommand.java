import javax.microedition.lcdui.Command;

/**
 * A lcdui Command that also carries a numeric id and an optional string argument; commandId stays
 * -1 unless a constructor sets it.
 */
public final class ExtendedCommand extends Command {
   String argument;
   short commandId = -1;

   public ExtendedCommand(String label, short commandId, String argument) {
      this(label, commandId);
      this.argument = argument;
   }

   public ExtendedCommand(String label, short commandId) {
      // Type OK and priority 1 are passed straight to the lcdui Command constructor, so this form
      // always gets that type and priority.
      this(label, commandId, Command.OK, 1);
   }

   public ExtendedCommand(String label, short commandId, int type, int priority) {
      super(label, type, priority);
      this.commandId = commandId;
   }
}
