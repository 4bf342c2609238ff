// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// The drawing calls beyond MIDP's Graphics; DirectUtils hands out the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 8192;

  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
