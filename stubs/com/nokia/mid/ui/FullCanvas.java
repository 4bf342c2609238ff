// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// A Canvas that covers the whole screen, through MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
