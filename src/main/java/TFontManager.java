/**
 * Builds the twelve entries of the font list and creates fonts from a list index. Indexes 0..8 are
 * phone fonts whose id equals the index; 9..11 are bitmap fonts from resources whose ids come from
 * TMyPngFont. Each name is cut to fit a menu button.
 */
public class TFontManager
  {
  public static boolean  fontError=false;
  public static String[] FontNames=new String[12];
  public static int[]    FontIds=new int[12];
  private static final int[] RESFONTS={84,86,88};

  //standard fonts 0..8, then the three fonts in the resources
  public static void CreateFontsList(TMyFont menuFont)
    {
    for (int Count1=0; Count1<12; Count1++)
      {
      String name;
      if (Count1<9)
        {
        FontIds[Count1]=Count1;
        // The name is a size word resstr[20+index%3] and, after the first three, a style word
        // resstr[22+index/3], matching TMyFont's size id%3 and style id/3; index 4 gives
        // resstr[21]+resstr[23].
        name=Common.resstr[20+Count1%3]+(Count1<3 ? "" : Common.resstr[22+Count1/3]);
        }
        else
        {
        FontIds[Count1]=TMyPngFont.GetFontId(FontFileName(Count1));
        name=Common.resstr[RESFONTS[Count1-9]];
        }
      while (menuFont.TextWidth(name)>TMenu.ButtonWidth-4)
        name=name.substring(0,name.length()-1);
      FontNames[Count1]=name;
      }
    }

  private static String FontFileName(int index)
    {
    return "resource:res/"+Common.resstr[RESFONTS[index-9]]+".fnt";
    }

  public static int GetFontIndexById(int id)
    {
    for (int Count1=0; Count1<12; Count1++)
      if (FontIds[Count1]==id)
        return Count1;
    // An unknown id falls back to index 0.
    return 0;
    }

  public static TMyFont CreateFontByIndex(int index, byte up, byte codePage)
    {
    try
      {
      if (index<9)
        return new TMyFont(index,up,Displayable1.g_NoAccents,codePage,Displayable1.g_Negative);
      String name=FontFileName(index);
      return new TMyPngFont(name,up,Displayable1.g_NoAccents,codePage,Displayable1.g_Negative && TMyPngFont.DoesSupportNegative(name));
      } catch (Exception e)
      {
      // Any failure sets fontError and falls back to phone font 5 (bold, large), which is also
      // stored as the chosen font.
      fontError=true;
      Displayable1.g_FontId=5;
      return new TMyFont(5,up,Displayable1.g_NoAccents,codePage,Displayable1.g_Negative);
      }
    }
  }
