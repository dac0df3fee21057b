package com.evrovan.web.selector.pfe;

import info.monitorenter.cpdetector.io.JChardetFacade;

/**
 * The jchardet detector that the daemon's handler threads add to the codepage detector proxy,
 * after the byte order mark detector: an instance of its own rather than the shared singleton.
 */
public class MyJChardetFacade extends JChardetFacade {
}
