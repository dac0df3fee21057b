/*
 * Scores how much of a page is covered by detected ad blocks and writes the result as one line.
 * strToAdBlock parses a '#'-separated list of xpath_left_top_width_height records into Block
 * objects. showAd walks that list and, for each block, adds up three things: its clipped area
 * under several size and position filters, its overlap with a fixed core rectangle, and whether
 * its centre lies near four fixed points. It then emits one tab-separated line. getCover,
 * getCoreCover and checkSideBar are the per-block geometry helpers, and all of them read the
 * static coordinate fields.
 */
package com.evrovan.antispam.util;

import com.evrovan.web.selector.adrecognize.AdBlockExtractor;
import com.evrovan.web.selector.adrecognize.Block;

import java.util.ArrayList;
import java.util.List;

public class AdPageUtil {
    
    /**
     * Top-left corner of the rectangle that getCoreCover intersects blocks with; core_right_x and
     * core_right_y hold its bottom-right corner.
     */
    private static int core_left_x = 300;
    private static int core_left_y = 190;
    
    private static int core_right_x = 900;
    private static int core_right_y = 600;
    
    /**
     * These four pairs are centre points that checkSideBar measures block centres against, not
     * rectangle corners.
     */
    private static int side_bar_1_x = 72;
    private static int side_bar_1_y = 290;
    
    private static int side_bar_2_x = 1352;
    private static int side_bar_2_y = 290;
    
    private static int side_bar_3_x = 125;
    private static int side_bar_3_y = 775;
    
    private static int side_bar_4_x = 1262;
    private static int side_bar_4_y = 770;
    
    /**
     * Computed once at class initialization from the corner fields above, so it must stay declared
     * after them; with the current values it is 600 * 410 = 246000. Reassigning a corner later
     * does not update it.
     */
    private static int core_area = (core_right_x - core_left_x)*(core_right_y - core_left_y);
    
    public static AdBlockExtractor initADExtractor(String model_file){
        return new AdBlockExtractor(model_file);
    }
    
    /**
     * Returns the block's area after clipping only its right and bottom edges to max_width and
     * max_height; a block starting past either limit or with a negative size gives 0. Example:
     * (876, 285, 316, 850) against 1500 x 900 keeps width 316 and cuts height to 850 - (1135 -
     * 900) = 615, giving 194340.
     */
    public static int getCover(int x, int y, int w, int h, int max_width, int max_height){
      int width = 0;
      int height = 0;
      
      if( y > max_height || x > max_width ){
          return 0;
      }
      width = w;
      height = h;
      if( width < 0 || height < 0 ){
        return 0;
      }
      
      if( (x+w) > max_width ){
          width = width - ((x+w) - max_width);
      }
      if( (y+h) > max_height ){
          height = height - ((y+h) - max_height);
      }
      return width*height;
    }
    
    /**
     * Intersection area with the core rectangle, built per axis: take the part right of the left
     * edge, subtract any gap before it, then subtract any overhang past the right edge. Example
     * (272, 551, 300, 250): width 572 - 300 = 272; height 801 - 190 = 611, minus 361 gives 250,
     * minus 201 gives 49; result 13328. A block wholly left of or above the core keeps a zero
     * side.
     */
    public static int getCoreCover(int x, int y, int w, int h){
        int width = 0;
        int height = 0;
        
        if(x > core_right_x){
            return 0;
        }
        if(y > core_right_y){
            return 0;
        }
        if(x + w > core_left_x){
            width = x + w - core_left_x;
        }
        if(x > core_left_x){
            width = width - ( x - core_left_x);
        }
        if( (x+w) > core_right_x ){
            width = width - ( (x+w) - core_right_x );
        }
        if( (y+h) > core_left_y){
            height = (y+h) - core_left_y;
        }
        if(  y > core_left_y){
            height = height - ( y - core_left_y );  
        }
        if( (y+h) > core_right_y){
            height = height - ( (y+h) - core_right_y );  
        }
        return width*height;
    }
    
    /**
     * The four points are more than 100 apart in Manhattan distance, so one block can match at
     * most one of them and the sum is 0 or 1.
     */
    public static int checkSideBar(int x,int y,int w,int h){
        int count = 0;
        count += checkSideBar_1(x,y,w,h,side_bar_1_x,side_bar_1_y);
        count += checkSideBar_1(x,y,w,h,side_bar_2_x,side_bar_2_y);    
        count += checkSideBar_1(x,y,w,h,side_bar_3_x,side_bar_3_y);   
        count += checkSideBar_1(x,y,w,h,side_bar_4_x,side_bar_4_y);   
        return count;
    }
    
    /**
     * Uses Manhattan distance from the block centre, with integer halving of width and height.
     * Example: (7, 150, 130, 280) has centre (72, 290), distance 0 from the first point, so it
     * returns 1. A distance of exactly 50 returns 0 because the test is strict.
     */
    public static int checkSideBar_1(int x,int y,int w,int h, int center_x, int center_y){
        int distance = 0;
        int x1 = x + w/2;
        int y1 = y + h/2;
        int delt_x = x1 - center_x;
        int delt_y = y1 - center_y;
        if(delt_x < 0 ){
            delt_x = delt_x * (-1);
        }
        if(delt_y < 0 ){
            delt_y = delt_y * (-1);
        }
        distance = delt_x + delt_y;
        if( distance < 50  ){
            return 1;
        }
        return 0;
    }
    
    /**
     * Output columns in order are url, ratio1 to ratio5, the side-bar hit count, and the blocks
     * re-serialized in the xpath_left_top_width_height# form that strToAdBlock reads. Blocks are
     * summed independently, so overlapping blocks count more than once and a ratio can exceed 1.
     */
    public static String showAd(String url, List<Block> ads){
        int area1 =0;
        int area2 =0;
        int area3 =0;
        int area4 =0;
        int area5 =0;
        
        float ratio1 = 0;
        float ratio2 = 0;
        float ratio3 = 0;
        float ratio4 = 0;
        float ratio5 = 0;
        StringBuffer sbk = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        int side_bar_count = 0;
        
        for(int i = 0; i < ads.size(); i++){
            Block p = ads.get(i);
            sb.append(p.xpath).append("_").append(p.left).append("_").append(p.top).append("_").append(p.width)
                .append("_").append(p.height).append("#");;
            int ret = getCover(p.left, p.top, p.width, p.height, 1500, 900);
            area1 += ret;
            // The filters nest. area2 keeps blocks with width or height at most 500, area3 also
            // needs left and top of at least 10, and area4 also needs a pixel area of at most
            // 250000. Because getCover never returns a negative value, area4 <= area3 <= area2 <=
            // area1.
            if(  p.width <= 500 || p.height <= 500  )
            {
                area2 += ret;
                if( p.left >= 10  && p.top >= 10  )
                {
                    area3 += ret;
                    if( p.width*p.height <= 250000 )
                    {
                        area4 += ret;
                    }
                }
            }
            
            area5 += getCoreCover(p.left, p.top, p.width, p.height);
            side_bar_count += checkSideBar(p.left, p.top, p.width, p.height);
        }

        // ratios relative to the 1500 x 900 visible page area
        ratio1 = area1/1.35E06F;     
        ratio2 = area2/1.35E06F;     
        ratio3 = area3/1.35E06F;     
        ratio4 = area4/1.35E06F;  
        // Cast to float so that dividing by the integer core_area does not truncate to 0.
        ratio5 = (float)area5/core_area;  
        sbk.append(url).append("\t").append(ratio1).append("\t").append(ratio2).append("\t").append(ratio3).append("\t")
            .append(ratio4).append("\t").append(ratio5).append("\t").append(side_bar_count).append("\t").append(sb) ;
        return sbk.toString();
    }
    
    /**
     * Empty segments, such as the one after a trailing '#', are skipped. The four numbers are read
     * backwards from the end of each segment, and xpath takes only the text before the first '_'.
     * A non-integer among those numbers throws NumberFormatException.
     */
    public static List<Block> strToAdBlock(String str){
        List<Block> ads = new ArrayList<Block>();
        String[] ad_vec = str.split("#");
        for(int i = 0; i < ad_vec.length; i++){
            if( ad_vec[i].length()  > 0){
               String[] splits = ad_vec[i].split("_");
               int len = splits.length;
               Block block = new Block();
               block.xpath  = splits[0];
               block.height = Integer.parseInt(splits[--len]);
               block.width  = Integer.parseInt(splits[--len]);
               block.top    = Integer.parseInt(splits[--len]);
               block.left   = Integer.parseInt(splits[--len]);
               ads.add(block);
            }
        }
        return ads;
    }
    
    
    /**
     * Parses a sample record list and prints its showAd line with an empty url, so the printed
     * line begins with a tab.
     */
    public static void main(String args[]){
        String ad_str = "/html/body/div[@class='l-bodyc']/div[@class='l-rightc']/div[@class='l-baigg']_951_765_250_250#/html/body/div[@class='l-bodyc']/div[@class='l-rightc']/div[@class='l-adc']_951_1393_250_360#/html/body/div[@id='cproIframe2002holder']/div_1287_150_130_280#/html/body/div[@id='cproIframe2001holder']/div_7_150_130_280"; 
        
        ad_str = "/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table[@id='view_article' and @class='dragTable']/tbody/tr/td[@class='middle']/table[@class='content']/tbody/tr_272_457_569_91#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table[@id='view_article' and @class='dragTable']/tbody/tr/td[@class='middle']/div_323_328_468_15#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table[@id='view_article' and @class='dragTable']/tbody/tr/td[@class='content_word']/p/table/tbody/tr/td_272_551_300_250#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table/tbody/tr_322_1249_468_60#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table_0_0_-1000000_-1000000#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Main']/table[@class='dragTable']_232_1749_500_200#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Side']/table_876_285_316_850#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Side']/table_876_1321_316_250#/html/body/div[@class='wrap']/div[@class='MainTableMainDivTable']/div[@class='Side']/table_876_1943_316_250#/html/body/div[@id='cproIframe2002holder']/div_1287_150_130_280#/html/body/div[@id='cproIframe2001holder']/div_7_150_130_280#/html/body/table_232_0_960_90#/html/body/table_227_162_970_90#";
        
        List<Block>  ads = strToAdBlock(ad_str);
        System.out.println( showAd("", ads) );
    }
}
