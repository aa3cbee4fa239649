/**
 * Turns book bytes into displayable text using tables from the cp.bin resource. Each byte passes
 * through an optional code-page table, upper-casing and accent removal, and values from 128 up
 * finally go through a table to Unicode. The constructor loads the tables once into static arrays
 * shared by all instances, so a TCPMan must be built before Encode or CharMap is used. CharMap
 * runs all 256 byte values through Encode to build a lookup string that fonts index by byte.
 */
public class TCPMan
  {
  //[0..2]: code pages 1..3 to the fonts' own (windows-1250), [3]: the upper case table
  public static byte[][] CodePageEx=new byte[4][128];
  public static byte[]   NoAccentsTable=new byte[128];
  private static char[]  UnicodeTable=new char[128];

  public TCPMan() throws Exception
    {
    // cp.bin holds, in order, four 128-byte tables, the 128-byte accent table and 128 big-endian
    // 16-bit characters: 768 bytes in all.
    TMyFile file=TMyFile.OpenFile("resource:res/cp.bin");
    for (int Count1=0; Count1<4; Count1++)
      file.Read(CodePageEx[Count1],0,128);
    file.Read(NoAccentsTable,0,128);
    for (int Count1=0; Count1<128; Count1++)
      UnicodeTable[Count1]=(char)file.ReadWord();
    file.Close();
    }

  //the text as a font with these settings shows it
  public String Encode(byte codePage, boolean noAccents, byte upperCase, byte[] buf, int off, int len, boolean rightToLeft)
    {
    // Reversal copies the range into a new array that starts at 0, which is why off is reset.
    if (rightToLeft)
      {
      buf=ReverceR2L(buf,off,len);
      off=0;
      }
    StringBuffer sb=new StringBuffer(len);
    for (int Count1=off; Count1<off+len; Count1++)
      {
      int ch=buf[Count1]&0xff;
      // Code page 0 leaves bytes unchanged, while code pages 1..3 use CodePageEx[0..2].
      if ((ch>=128) && (codePage>0))
        ch=CodePageEx[codePage-1][ch-128]&0xff;
      // Upper-casing comes after the code-page step, so table 3 works in the fonts' own encoding.
      // ASCII letters are shifted by 32, so 'a' (97) becomes 'A' (65).
      if (upperCase>0)
        if (ch>=128)
          ch=CodePageEx[3][ch-128]&0xff;
          else
          if ((ch>='a') && (ch<='z'))
            ch-=32;
      if (noAccents && (ch>=128))
        ch=NoAccentsTable[ch-128]&0xff;
      sb.append(ch<128 ? (char)ch : UnicodeTable[ch-128]);
      }
    return sb.toString();
    }

  //what each of the 256 bytes shows
  public String CharMap(byte codePage, boolean noAccents, byte upperCase)
    {
    byte[] all=new byte[256];
    for (int Count1=0; Count1<256; Count1++)
      all[Count1]=(byte)Count1;
    return Encode(codePage,noAccents,upperCase,all,0,256,false);
    }

  //decodes backslash-u escapes (four hex digits)
  public static String UniDecode(String s)
    {
    StringBuffer sb=new StringBuffer(s.length());
    for (int Count1=0; Count1<s.length(); Count1++)
      {
      char ch=s.charAt(Count1);
      if ((ch=='\\') && (Count1+5<s.length()) && (s.charAt(Count1+1)=='u'))
        try
          {
          ch=(char)Integer.parseInt(s.substring(Count1+2,Count1+6),16);
          Count1+=5;
          } catch (NumberFormatException e) {}
      sb.append(ch);
      }
    return sb.toString();
    }

  //the line in right to left display order
  public static byte[] ReverceR2L(byte[] buf, int off, int len)
    {
    byte[] res=new byte[len];
    for (int Count1=0; Count1<len; Count1++)
      res[Count1]=buf[off+len-1-Count1];
    return res;
    }
  }
