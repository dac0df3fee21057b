/*
 * Manual check of one page for expiry: UtilTools.getOffsum fetches a stored page for the URL, and
 * ExpiredExtractor.checkExpire judges its snapshot. The program prints the expiry flag and the hit
 * expression that UrlExtractor reports for the page's URL. Each assignment to url replaces the
 * previous one, so only the last URL is checked. To test another URL, move its line to the end or
 * add a new assignment after the others.
 */
package com.evrovan.antispam.expired;

import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.expired.util.UrlExtractor;
import com.evrovan.antispam.page.OffsumPage;
import com.evrovan.antispam.util.UtilTools;

/**
 * Checks a single sample url for expiration and prints the result.
 */
public class Main {

    public static void main(String[] args) {
        String url = "http://www.adminkc.cn/forum.php?mod=viewthread&tid=294086";
        url = "http://tieba.baidu.com/p/1089780776";
        url = "http://tieba.baidu.com/f?kz=588303788";
        url = "http://tieba.baidu.com/p/3398312740";
        url = "http://tieba.baidu.com/f?kz=588303788";
        url = "http://tieba.baidu.com/f?kz=526739306";
        url = "http://tieba.baidu.com/f?kz=803232511";
        url = "http://tieba.baidu.com/f?kz=1187514732";
        url = "http://www.adminkc.cn/forum.php?mod=viewthread&tid=294086";
        url = "http://t.dianping.com/deal/11656454";
        url = "http://www.yjbys.com/company/13337.html";
        url = "http://jiaozuo.lashou.com/movies/cinema/7138";
        url = "http://www.kq36.com/jobs/573184";
        url = "http://www.yjbys.com/company/13337.html";
        url = "http://t.dianping.com/deal/11656454";
        url = "http://jiaozuo.lashou.com/movies/cinema/7138";
        url = "http://cn.dealmoon.com/683-Sony-DSC-RX100-M-II-Cyber-shot-Digital-Still-Camera-20-2MP-Black/309886.html";
        url = "http://item.jd.com/1154902440.html";
        url = "http://tuan.zol.com/17379.html";
        url = "http://detail.1688.com/offer/40269437004.html";
        url = "http://www.jobui.com/company/1526811/jobs/";
        url = "http://1160547.atobo.com.cn/";
        url = "http://item.gome.com.cn/A0004616946.html";
        url = "http://xiamen.qd8.com.cn/zpqita/xinxi12_4572592.html";
        // If no page comes back, the program ends without printing anything.
        OffsumPage off_page = UtilTools.getOffsum(url);
        if (off_page == null) {
            return;
        }
        String content = off_page.getSnapshot();
        ExpiredExtractor extractor = new ExpiredExtractor();
        UrlExtractor urlExtractor = new UrlExtractor();

        try {
            // The page's own url field is passed here and below, not the local url variable.
            ExpireResult result = extractor.checkExpire(off_page.url, content);
            System.out.println(result.isExpire());
            System.out.println(urlExtractor.getHitExpression(off_page.url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
