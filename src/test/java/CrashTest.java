/*
 * Checks that starting again after the run that RunBefore plays under "crash" gives the page
 * loader a font of type 0 and Id 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CrashTest
  {
  @Test
  public void StartAfterCrashUsesStandardFont() throws Exception
    {
    assertTrue(Phone.RunBefore("crash","crash")>0);
    Phone.Start("crash",false);
    assertEquals(0,Displayable1.PageLoader.font.type);
    assertEquals(5,Displayable1.PageLoader.font.Id);
    }
  }
