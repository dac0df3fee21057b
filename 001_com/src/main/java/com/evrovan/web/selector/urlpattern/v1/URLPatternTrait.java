package com.evrovan.web.selector.urlpattern.v1;

/**
 * How specific a pattern is, ranked by qaComp; see com.evrovan.web.selector.urlpattern.URLPatternTrait.
 */
class URLPatternTrait extends com.evrovan.web.selector.urlpattern.URLPatternTrait {
}
