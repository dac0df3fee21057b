/*
 * Holds layout and identity facts about one page, such as columns, size and hub status. The
 * package-private constructor starts a page as one column of zero size, with every flag false, no
 * title element and empty strings.
 */
package com.evrovan.web.selector.maincontent;

public class HtmlPage {
    boolean multi_column_page;// 是否多列页面
    int column_num;// 列数

    int height;// 高度
    int width;// 宽度

    boolean is_hub;// 是否为列表页

    boolean has_single_big_mainblock;// 有独大的块
    boolean has_main_colomn;// 是否有主体列

    Element  content_title;
    public String title;
    String url;

    HtmlPage() {
        multi_column_page = false;
        column_num = 1;

        height = 0;
        width = 0;

        is_hub = false;
        has_single_big_mainblock = false;
        has_main_colomn = false;

         content_title =  null;// 可能是首段blockset
        title = "";
        url = "";
    }

}
