/*
 * Shows a one-line text box for a page number (form id 0) or a search string (any other id) and
 * turns the entry into a task for the reader. ShowInputForm must be called first: FinishInput
 * reads the box it created, and the box's commands go to MIDlet1.Canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

public class TInputForm
  {
  private static byte    FormId;
  private static TextBox Box;

  public static void ShowInputForm(String title, int constraints, String text, byte id)
    {
    FormId=id;
    Box=new TextBox(title,text,64,constraints);
    Box.addCommand(new Command("OK",Command.OK,1));
    Box.addCommand(new Command("Back",Command.BACK,2));
    Box.setCommandListener(MIDlet1.Canvas);
    Display.getDisplay(MIDlet1.instance).setCurrent(Box);
    }

  public static void FinishInput(boolean ok)
    {
    Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.Canvas);
    String text=Box.getString().trim();
    if (ok && (text.length()>0))
      try
        {
        if (FormId==0)
          Displayable1.ReadOffsetStart=Math.max(0,Math.min((Integer.parseInt(text)-1)*128,Displayable1.TextFile.Length));
          else
          {
          Displayable1.LastSearchString=text;
          Displayable1.SearchStartPos=Displayable1.ReadOffsetStart;
          }
        Displayable1.TaskStep=0;
        // Sets the task and then fires TaskAssignedEvent to wake whatever waits for it.
        Displayable1.Task=FormId==0 ? 16 : 17;
        Displayable1.TaskAssignedEvent.FireEvent();
        return;
        } catch (NumberFormatException e) {}
    //back in the bookmarks menu under the form
    Common.ForceRepaint();
    }
  }
