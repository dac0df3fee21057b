package com.evrovan.web.selector.urlpattern.v2;

/**
 * The logger, path splitter and limits of com.evrovan.web.selector.urlpattern.v4.URLPatternStatic.
 */
class URLPatternStatic extends com.evrovan.web.selector.urlpattern.v4.URLPatternStatic {
}
