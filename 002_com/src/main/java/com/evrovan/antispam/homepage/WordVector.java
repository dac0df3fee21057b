/*
 * Turns token lists into single embedding vectors and scores two lists by the cosine of those
 * vectors, using word vectors and document frequencies loaded from local files into two maps. Five
 * scorers differ only in pooling: three-token windows built by summing or by component-wise
 * maximum, then unit-normalised and max-pooled; or per-token vectors weighted by normalised
 * TF-IDF, then averaged or max-pooled. Tokens absent from the vector map borrow the "</s>" entry.
 * A load method must run before scoring, since vector_dimension stays -1 until the vector header
 * is read. main scores each tab-separated pair in a file and prints all five results.
 */
package com.evrovan.antispam.homepage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapreduce.Mapper;

/**
 * An instance holds the loaded maps, and every scoring method reads them without changing them.
 */
public class WordVector {
    /**
     * Checked exception for input the scorers cannot use: token lists that are too short, no
     * "</s>" fallback vector, or a vector line whose length differs from the header dimension.
     * Most callers inside the class catch it and turn it into a null score or a printed trace.
     */
    class MyWVException extends Exception {   
        public MyWVException( String msg){
            super(msg);
        }
    }

    /**
     * Maps each token to the number of documents containing it, as read from the DF file;
     * compute_tfidf treats a token that is not present as having a count of 1.
     */
    private Map<String, Integer > df_hm = null;
    /**
     * Corpus size N in the IDF term log(N / (df + 1)); the constructors set it, and the
     * no-argument one uses 400000000.
     */
    private Long total_doc_number = -1L;
    /**
     * Maps each token to its embedding; every stored list has exactly vector_dimension entries,
     * because the loaders stop at any line of another length before storing it.
     */
    private Map<String, List<Double>> wv_dict = null;
    /**
     * Taken from the second field of the vector file header; stays -1 until a load, and every
     * pooled vector is built with this many entries.
     */
    private int vector_dimension = -1;
    /**
     * First field of the vector file header; it is stored but no scoring method reads it.
     */
    private int token_count = -1;
    /**
     * Expects args[0] to be a UTF-8 file of lines holding two tab-separated texts. A dictionary
     * load failure is only printed, so scoring still runs against whatever was read.
     */
    public static void main(String[] args) throws Exception{
        String filename = args[0];
        // The segmenter is set up before any getSegments call and released once, at the end of
        // main.
        SegmentSentence.initSegmentTool();
        WordVector wv_obj = new WordVector();
        try{
            wv_obj.load_wordvector_dict();
            wv_obj.load_df_dict();
        }catch (Exception e){
            e.printStackTrace();;
        }
        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream(filename), "utf8"));
            String line = in.readLine(); 
            while(line != null){
                line = line.trim();
                // Blank lines and lines starting with "http" are skipped without output.
                if(line.equals("") || line.startsWith("http")){
                    line = in.readLine();
                    continue;
                }
                System.out.print(line);
                // A line without a tab makes splits[1] throw; the outer catch then prints the
                // trace and ends the whole loop, not just that line.
                String[] splits = line.split("\t");
                String input1 = splits[0];
                String input2 = splits[1];
                List<String> input_token_list1 = SegmentSentence.getSegments(input1);
                List<String> input_token_list2 = SegmentSentence.getSegments(input2);
                // A scorer returns null when a list is too short for it (fewer than three tokens
                // for the window scorers, none for the TF-IDF-only ones). The two unweighted
                // window scorers also return null when a token and "</s>" are both missing from
                // the vector map.
                Double score = wv_obj.similarity_avg_pooling(input_token_list1, input_token_list2);
                if(score == null){
                    System.out.print("\tAVG null(length not enough)");
                }else{
                    System.out.print("\tAVG " + score);
                }

                score = wv_obj.similarity_max_pooling_with_tfidf_nogram(input_token_list1, input_token_list2);
                if(score == null){
                    System.out.print("\tAVG_maxpooling_NoGram_TFIDF null(length not enough)");
                }else{
                    System.out.print("\tAVG_maxpooling_NoGram_TFIDF " + score);
                }
                score = wv_obj.similarity_avg_pooling_with_tfidf_nogram(input_token_list1, input_token_list2);
                if(score == null){
                    System.out.print("\tAVG_avgpooling_NoGram_TFIDF null(length not enough)");
                }else{
                    System.out.print("\tAVG_avgpooling_NoGram_TFIDF " + score);
                }


                score = wv_obj.similarity_max_pooling(input_token_list1, input_token_list2);
                if(score == null){
                    System.out.print("\tMAX null(length not enough)");
                }else{
                    System.out.print("\tMAX " + score);
                }

                score = wv_obj.similarity_max_pooling_with_tfidf(input_token_list1, input_token_list2);
                if(score == null){
                    System.out.print("\tMAX_TFIDF null(length not enough)");
                }else{
                    System.out.print("\tMAX_TFIDF " + score);
                }
                System.out.println();
                // Flushing after each row makes that row's result visible as soon as its line is
                // scored.
                System.out.flush();
                line = in.readLine();
            }

        }catch(Exception e){
            e.printStackTrace(); 
        }finally{
            try{
                in.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        SegmentSentence.releaseSegmentTool();

    }
    /**
     * Uses a fixed corpus size of 400000000 for IDF; both maps stay empty until the load methods
     * fill them.
     */
    public WordVector() {
        wv_dict = new HashMap<String, List<Double> >();
        df_hm = new HashMap<String, Integer> ();
        total_doc_number = 400000000L;
    }
    /**
     * Lets the caller supply the corpus size N used in the IDF term.
     */
    public WordVector(Long df_total) {
        wv_dict = new HashMap<String, List<Double> >();
        df_hm = new HashMap<String, Integer> ();
        total_doc_number = df_total;
    }
    /**
     * Empties both maps, but vector_dimension keeps its value, so wv_dict must be loaded again
     * before scoring gives meaningful results.
     */
    public void releaseResource(){
        wv_dict.clear();
        df_hm.clear();
    }

    /**
     * Reads wenda_df.utf8 from the working directory, one token and integer count per
     * tab-separated line; a later duplicate token overwrites the earlier count. Any parse or read
     * error is printed rather than rethrown and stops the load, keeping the entries read so far.
     */
    public void load_df_dict()throws MyWVException,IOException{
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream("wenda_df.utf8"), "utf8"));
            String line = in.readLine();
            while (line != null) {
                String[] splits = line.split("\t");
                String token = splits[0];
                Integer df_count = Integer.parseInt(splits[1]);
                df_hm.put(token, df_count);
                line = in.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("DF Dict Loaded.");
    }
    /**
     * Reads vector.synonyms.dec.utf8: a header line "count dimension", then one line per token
     * with the token and its space-separated values.
     */
    public void load_wordvector_dict()throws MyWVException,IOException{
        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream("vector.synonyms.dec.utf8"), "utf8"));
            String first_line = in.readLine();
            String[] splits_first = first_line.split(" ");
            // The dimension must be known before the body lines, since each line's length is
            // checked against it.
            vector_dimension = Integer.parseInt(splits_first[1]); 
            token_count = Integer.parseInt(splits_first[0]); 
            String line = in.readLine();
            int count_temp = 0;
            while(line != null){
                count_temp += 1;
                // Prints a running line count every 1000 lines as progress output.
                if(count_temp % 1000 == 0)
                    System.out.println(count_temp);
                String[] splits = line.split(" ");
                String token = splits[0];
                ArrayList<Double> score_temp = new ArrayList<Double>();
                for(int index = 1; index < splits.length; ++index){
                    score_temp.add(Double.parseDouble(splits[index]));
                }
                // A length mismatch throws, but the catch below only prints it, so loading stops
                // at that line with the earlier vectors kept.
                if(score_temp.size() != vector_dimension)
                    throw new MyWVException("Input WordVector dict format wrong.");
                wv_dict.put(token, score_temp);
                line = in.readLine();
            }
            
        }catch (Exception e){
            e.printStackTrace(); 
        }finally{
            in.close();
        }
        System.out.println("Word Vector Dict Loaded.");

    }

    /**
     * Same load as the no-argument version, but it reports progress to the Hadoop task context
     * every 10000 lines instead of printing, so a long load inside a mapper is not taken as a hung
     * task.
     */
    public void load_wordvector_dict(Mapper.Context context)throws MyWVException,IOException {
        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream("vector.synonyms.dec.utf8"), "utf8"));
            String first_line = in.readLine();
            String[] splits_first = first_line.split(" ");
            vector_dimension = Integer.parseInt(splits_first[1]); 
            token_count = Integer.parseInt(splits_first[0]); 
            String line = in.readLine();
            int count_temp = 0;
            while(line != null){
                count_temp += 1;
                if(count_temp % 10000 == 0)
                    context.progress();
                String[] splits = line.split(" ");
                String token = splits[0];
                ArrayList<Double> score_temp = new ArrayList<Double>();
                for(int index = 1; index < splits.length; ++index){
                    score_temp.add(Double.parseDouble(splits[index]));
                }
                if(score_temp.size() != vector_dimension)
                    throw new MyWVException("Input WordVector dict format wrong.");
                wv_dict.put(token, score_temp);
                line = in.readLine();
            }
            
        }catch (Exception e){
            e.printStackTrace(); 
        }finally{
            in.close();
        }
        System.out.println("Word Vector Dict Loaded.");

    }

    /**
     * Cosine of the TF-IDF-weighted average vectors of the two lists; returns null when either
     * list is empty.
     */
    public Double similarity_avg_pooling_with_tfidf_nogram(List<String> input_str1
        , List<String> input_str2)throws MyWVException{
        List<Double> input1 = null, input2 = null;
        try{
            input1 = represent_avgscore_only_with_TFIDF(input_str1);
            input2 = represent_avgscore_only_with_TFIDF(input_str2);
        }catch (MyWVException e){
            return null;
        }
        // Cosine similarity is the dot product divided by the product of the two Euclidean
        // lengths. For [1, 0] and [1, 1] the dot product is 1 and the squared lengths are 1 and 2,
        // giving 1/sqrt(2), about 0.707.
        Double fraction = 0.0, deno1 = 0.0, deno2 = 0.0;
        // Both representations are built with vector_dimension entries, so this check passes once
        // a dictionary is loaded.
        if(input1.size() != input2.size()){
            throw new MyWVException("Input length not match.");
        }
        for(int index_temp = 0; index_temp < input1.size(); ++index_temp){
            Double item1 = input1.get(index_temp);
            Double item2 = input2.get(index_temp);
            fraction += item1 * item2;
            deno1 += item1 * item1;
            deno2 += item2 * item2;
        }
        Double sim = fraction / Math.sqrt(deno1*deno2);
        return sim;

    }

    /**
     * Cosine of per-token TF-IDF-weighted vectors max-pooled per component; returns null when
     * either list is empty.
     */
    public Double similarity_max_pooling_with_tfidf_nogram(List<String> input_str1
        , List<String> input_str2)throws MyWVException{
        List<Double> input1 = null, input2 = null;
        try{
            input1 = represent_maxscore_only_with_TFIDF(input_str1);
            input2 = represent_maxscore_only_with_TFIDF(input_str2);
        }catch (MyWVException e){
            return null;
        }
        Double fraction = 0.0, deno1 = 0.0, deno2 = 0.0;
        if(input1.size() != input2.size()){
            throw new MyWVException("Input length not match.");
        }
        for(int index_temp = 0; index_temp < input1.size(); ++index_temp){
            Double item1 = input1.get(index_temp);
            Double item2 = input2.get(index_temp);
            fraction += item1 * item2;
            deno1 += item1 * item1;
            deno2 += item2 * item2;
        }
        Double sim = fraction / Math.sqrt(deno1*deno2);
        return sim;

    }

    /**
     * Cosine of window vectors built from TF-IDF-scaled maxima; returns null when either list has
     * fewer than three tokens. A missing vector never yields null here, because the representation
     * swallows that error.
     */
    public Double similarity_max_pooling_with_tfidf(List<String> input_str1
        , List<String> input_str2)throws MyWVException{
        List<Double> input1 = null, input2 = null;
        try{
            input1 = represent_3gram_max_pooling_withTFIDF(input_str1);
            input2 = represent_3gram_max_pooling_withTFIDF(input_str2);
        }catch (MyWVException e){
            return null;
        }
        Double fraction = 0.0, deno1 = 0.0, deno2 = 0.0;
        if(input1.size() != input2.size()){
            throw new MyWVException("Input length not match.");
        }
        for(int index_temp = 0; index_temp < input1.size(); ++index_temp){
            Double item1 = input1.get(index_temp);
            Double item2 = input2.get(index_temp);
            fraction += item1 * item2;
            deno1 += item1 * item1;
            deno2 += item2 * item2;
        }
        Double sim = fraction / Math.sqrt(deno1*deno2);
        return sim;

    }

    /**
     * Cosine of unweighted three-token max-pooled representations; returns null for fewer than
     * three tokens, or when some token and the "</s>" fallback are both absent from the vector
     * map.
     */
    public Double similarity_max_pooling(List<String> input_str1
        , List<String> input_str2)throws MyWVException{
        List<Double> input1 = null, input2 = null;
        try{
            input1 = represent_3gram_max_pooling(input_str1);
            input2 = represent_3gram_max_pooling(input_str2);
        }catch (MyWVException e){
            return null;
        }
        // The representation reports a missing fallback vector by returning null rather than
        // throwing, so this check is needed in addition to the catch.
        if(input1 == null || input2 == null)
            return null;
        Double fraction = 0.0, deno1 = 0.0, deno2 = 0.0;
        if(input1.size() != input2.size()){
            throw new MyWVException("Input length not match.");
        }
        for(int index_temp = 0; index_temp < input1.size(); ++index_temp){
            Double item1 = input1.get(index_temp);
            Double item2 = input2.get(index_temp);
            fraction += item1 * item2;
            deno1 += item1 * item1;
            deno2 += item2 * item2;
        }
        Double sim = fraction / Math.sqrt(deno1*deno2);
        return sim;

    }
    /**
     * Same flow as similarity_max_pooling, but each window is built by summing its three token
     * vectors.
     */
    public Double similarity_avg_pooling(List<String> input_str1, List<String> input_str2)throws MyWVException{
        List<Double> input1 = null, input2 = null;
        try{
            input1 = represent_3gram_avg_pooling(input_str1);
            input2 = represent_3gram_avg_pooling(input_str2);
        }catch (MyWVException e){
            return null;
        }
        if(input1 == null || input2 == null)
            return null;
        Double fraction = 0.0, deno1 = 0.0, deno2 = 0.0;
        if(input1.size() != input2.size()){
            throw new MyWVException("Input length not match.");
        }
        for(int index_temp = 0; index_temp < input1.size(); ++index_temp){
            Double item1 = input1.get(index_temp);
            Double item2 = input2.get(index_temp);
            fraction += item1 * item2;
            deno1 += item1 * item1;
            deno2 += item2 * item2;
        }
        Double sim = fraction / Math.sqrt(deno1*deno2);
        return sim;
    }
    /**
     * Slides a three-token window over the list. Each window starts at zeros and keeps, per
     * component, the largest token vector entry times that token's normalised TF-IDF weight, so
     * negative entries never survive and every component ends at zero or above.
     */
    private List<Double> represent_3gram_max_pooling_withTFIDF(List<String> input)throws MyWVException{
        if(input.size() < 3)
            throw new MyWVException("Input TokenList is not legeal.(less than 3)");
        HashMap<String, Double> tfidf_list = new HashMap<String, Double>();
        compute_tfidf(input, tfidf_list);
        List<ArrayList<Double> > result = new ArrayList<ArrayList<Double> >();
        // A list of n tokens yields n - 2 windows: with 5 tokens the windows start at 0, 1 and 2.
        for(int index = 0; index <= input.size() - 3; ++index){
            ArrayList<Double> new_gram_item = new ArrayList<Double>();
            for(int i = 0; i < vector_dimension; ++i)
                new_gram_item.add(0.0);
            String token0 = input.get(index);
            // A token with no weight (the empty string, which compute_tfidf skips) gets null, and
            // the merge ignores it.
            Double token_factor0 = tfidf_list.get(token0);
            String token1 = input.get(index+1);
            Double token_factor1 = tfidf_list.get(token1);
            String token2 = input.get(index+2);
            Double token_factor2 = tfidf_list.get(token2);
            // A missing "</s>" fallback is swallowed here, so the window keeps whatever maxima
            // were set before the failing token and scoring continues.
            try{
                gram_score_max_replace_modified_tfidf(new_gram_item, token0, token_factor0);
                gram_score_max_replace_modified_tfidf(new_gram_item, token1, token_factor1);
                gram_score_max_replace_modified_tfidf(new_gram_item, token2, token_factor2);
            }catch(MyWVException e){
            }
            // Each window becomes a unit vector before pooling; for example, [3, 4] becomes [0.6,
            // 0.8].
            normalization(new_gram_item);
            result.add(new_gram_item);
        }
        List<Double> final_result = new ArrayList<Double>(vector_dimension);
        for(int i = 0; i < vector_dimension; ++i)
            final_result.add(0.0);
        // The final vector is the component-wise maximum over all windows, starting from zero.
        for(ArrayList<Double> sub_item:result){
            for(int index_temp = 0; index_temp < sub_item.size(); ++index_temp){
                Double current_max = final_result.get(index_temp);
                Double score_temp = sub_item.get(index_temp);
                if(score_temp > current_max)
                    final_result.set(index_temp, score_temp);
            }
        }
        return final_result;
    }

    /**
     * Unweighted variant: each window keeps the component-wise maximum of its three raw token
     * vectors.
     */
    private List<Double> represent_3gram_max_pooling(List<String> input)throws MyWVException{
        if(input.size() < 3)
            throw new MyWVException("Input TokenList not legeal. (less than 3)");
        List<ArrayList<Double> > result = new ArrayList<ArrayList<Double> >();
        for(int index = 0; index <= input.size() - 3; ++index){
            ArrayList<Double> new_gram_item = new ArrayList<Double>();
            for(int i = 0; i < vector_dimension; ++i)
                new_gram_item.add(0.0);
            String token0 = input.get(index);
            String token1 = input.get(index+1);
            String token2 = input.get(index+2);
            try{
                gram_score_max_replace(new_gram_item, token0);
                gram_score_max_replace(new_gram_item, token1);
                gram_score_max_replace(new_gram_item, token2);
            }catch(MyWVException e){
                e.printStackTrace(); 
                // Returns null instead of throwing, so the caller's null check, not its catch,
                // handles a missing fallback vector.
                return null;
            }
            normalization(new_gram_item);
            result.add(new_gram_item);
        }
        List<Double> final_result = new ArrayList<Double>(vector_dimension);
        for(int i = 0; i < vector_dimension; ++i)
            final_result.add(0.0);
        for(ArrayList<Double> sub_item:result){
            for(int index_temp = 0; index_temp < sub_item.size(); ++index_temp){
                Double current_max = final_result.get(index_temp);
                Double score_temp = sub_item.get(index_temp);
                if(score_temp > current_max)
                    final_result.set(index_temp, score_temp);
            }
        }
        return final_result;
    }

    /**
     * Weights the vector of each token occurrence (or the "</s>" vector when the token has none)
     * by the token's normalised TF-IDF weight, then averages the weighted vectors. A repeated
     * token contributes once per occurrence, with the same weight each time.
     */
    private List<Double> represent_avgscore_only_with_TFIDF(List<String> input)throws MyWVException{
        if(input.size() <= 0)
            throw new MyWVException(" Input TokenList not legeal. (less than 1)");
        HashMap<String, Double> tfidf_list = new HashMap<String, Double>();
        compute_tfidf(input, tfidf_list);
        // Writes the tokens, their weights and, later, the resulting vector to standard error as
        // diagnostic output.
        System.err.println(input);
        System.err.println(tfidf_list);
        List<ArrayList<Double> > result = new ArrayList<ArrayList<Double> >();
        for(int index = 0; index < input.size(); ++index){
            String token = input.get(index);
            List<Double> vector_rep = wv_dict.get(token);
            if(vector_rep == null){
                // The fallback vector is scaled by the unknown token's own weight; if "</s>" is
                // also missing, the token is skipped.
                vector_rep = wv_dict.get("</s>");
                if(vector_rep == null)
                    continue;
            }
            // weight a copy so the dictionary vectors stay unchanged
            vector_rep = new ArrayList<Double>(vector_rep);
            Double factor = tfidf_list.get(token);
            // Tokens without a weight, such as the empty string, are left out of the average and
            // of its count.
            if(factor == null)
                continue;
            for(int index_temp = 0; index_temp < vector_rep.size(); ++index_temp){
                Double current_score = vector_rep.get(index_temp);
                vector_rep.set(index_temp, current_score*factor);
            }
            // The cast holds because vector_rep was just rebuilt as an ArrayList.
            result.add((ArrayList<Double> )vector_rep);
        }
        List<Double> final_result = new ArrayList<Double>(vector_dimension);
        for(int i = 0; i < vector_dimension; ++i)
            final_result.add(0.0);
        // Dividing each vector by the number kept gives the mean: weighted vectors [2] and [4] add
        // 1 and 2, giving [3]. If every token was skipped, the result stays all zeros.
        for(ArrayList<Double> sub_item:result){
            for(int index_temp = 0; index_temp < sub_item.size(); ++index_temp){
                Double score_temp = sub_item.get(index_temp);
                Double current_score = final_result.get(index_temp);
                final_result.set(index_temp, current_score + score_temp/result.size());
            }
        }
        System.err.println(final_result);
        return final_result;

    }

    /**
     * Same weighting as represent_avgscore_only_with_TFIDF, but it pools with a component-wise
     * maximum starting from zero, so negative components end as zero.
     */
    private List<Double> represent_maxscore_only_with_TFIDF(List<String> input)throws MyWVException{
        if(input.size() <= 0)
            throw new MyWVException(" Input TokenList not legeal. (less than 1)");
        HashMap<String, Double> tfidf_list = new HashMap<String, Double>();
        compute_tfidf(input, tfidf_list);
        List<ArrayList<Double> > result = new ArrayList<ArrayList<Double> >();
        for(int index = 0; index < input.size(); ++index){
            String token = input.get(index);
            List<Double> vector_rep = wv_dict.get(token);
            if(vector_rep == null){
                vector_rep = wv_dict.get("</s>");
                if(vector_rep == null)
                    continue;
            }
            // weight a copy so the dictionary vectors stay unchanged
            vector_rep = new ArrayList<Double>(vector_rep);
            Double factor = tfidf_list.get(token);
            if(factor == null)
                continue;
            for(int index_temp = 0; index_temp < vector_rep.size(); ++index_temp){
                Double current_score = vector_rep.get(index_temp);
                vector_rep.set(index_temp, current_score*factor);
            }
            result.add((ArrayList<Double> )vector_rep);
        }
        List<Double> final_result = new ArrayList<Double>(vector_dimension);
        for(int i = 0; i < vector_dimension; ++i)
            final_result.add(0.0);
        for(ArrayList<Double> sub_item:result){
            for(int index_temp = 0; index_temp < sub_item.size(); ++index_temp){
                Double current_max = final_result.get(index_temp);
                Double score_temp = sub_item.get(index_temp);
                if(score_temp > current_max)
                    final_result.set(index_temp, score_temp);
            }
        }
        return final_result;
    }
    
    /**
     * Each window is the sum of its three token vectors, normalised to unit length. Windows are
     * then combined by component-wise maximum starting at zero, as in the max-pooling version, not
     * by averaging.
     */
    private List<Double> represent_3gram_avg_pooling(List<String> input)throws MyWVException{
        if(input.size() < 3)
            throw new MyWVException("Input TokenList not legeal. (less than 3)");
        List<ArrayList<Double> > result = new ArrayList<ArrayList<Double> >();
        for(int index = 0; index <= input.size() - 3; ++index){
            ArrayList<Double> new_gram_item = new ArrayList<Double>();
            for(int i = 0; i < vector_dimension; ++i)
                new_gram_item.add(0.0);
            String token0 = input.get(index);
            String token1 = input.get(index+1);
            String token2 = input.get(index+2);
            try{
                gram_score_add(new_gram_item, token0);
                gram_score_add(new_gram_item, token1);
                gram_score_add(new_gram_item, token2);
            }catch(MyWVException e){
                e.printStackTrace(); 
                return null;
            }
            normalization(new_gram_item);
            result.add(new_gram_item);
        }
        List<Double> final_result = new ArrayList<Double>(vector_dimension);
        for(int i = 0; i < vector_dimension; ++i)
            final_result.add(0.0);
        for(ArrayList<Double> sub_item:result){
            for(int index_temp = 0; index_temp < sub_item.size(); ++index_temp){
                Double current_max = final_result.get(index_temp);
                Double score_temp = sub_item.get(index_temp);
                if(score_temp > current_max)
                    final_result.set(index_temp, score_temp);
            }
        }
        return final_result;
    }

    /**
     * Raises each entry of result to the token's vector entry times factor when that product is
     * larger; a null factor leaves result untouched. Throws when neither the token nor "</s>" has
     * a vector.
     */
    private void gram_score_max_replace_modified_tfidf(List<Double> result ,  String input, Double factor)throws MyWVException{
        if(result == null)
            throw new MyWVException("No WordVector dict loaded");
        if(factor == null)
            return;
        List<Double> vector_rep = wv_dict.get(input);
        if(vector_rep == null){
            vector_rep = wv_dict.get("</s>");
            if(vector_rep == null)
                throw new MyWVException("</s> not found");
        }
        for(int index_temp = 0; index_temp < vector_rep.size(); ++index_temp){
            Double current_score = result.get(index_temp);
            Double temp_score = vector_rep.get(index_temp);
            // Example: with factor 0.5, a current entry of 0.2 and a vector value of 0.6, the
            // product 0.3 replaces 0.2.
            if(temp_score * factor > current_score)
                result.set(index_temp, temp_score*factor);
        }
        
    }

    /**
     * Writes into result the component-wise maximum of result and the token's vector, or the
     * "</s>" vector when the token has none.
     */
    private void gram_score_max_replace(List<Double> result ,  String input)throws MyWVException{
        if(result == null)
            throw new MyWVException("No WordVector dict loaded.");
        List<Double> vector_rep = wv_dict.get(input);
        if(vector_rep == null){
            vector_rep = wv_dict.get("</s>");
            if(vector_rep == null)
                throw new MyWVException("</s> not found");
        }
        for(int index_temp = 0; index_temp < vector_rep.size(); ++index_temp){
            Double current_score = result.get(index_temp);
            Double temp_score = vector_rep.get(index_temp);
            if(temp_score > current_score)
                result.set(index_temp, temp_score);
        }
        
    }

    /**
     * Adds the token's vector, or the "</s>" vector, into result entry by entry, so a window holds
     * the sum of its token vectors.
     */
    private void gram_score_add(List<Double> result ,  String input)throws MyWVException{
        if(result == null)
            throw new MyWVException("No WordVector dict loaded.");
        List<Double> vector_rep = wv_dict.get(input);
        if(vector_rep == null){
            vector_rep = wv_dict.get("</s>");
            if(vector_rep == null)
                throw new MyWVException("</s> not found");
        }
        for(int index_temp = 0; index_temp < vector_rep.size(); ++index_temp){
            Double score_temp = result.get(index_temp);
            result.set(index_temp, score_temp + vector_rep.get(index_temp));
        }
    }
    /**
     * Fills tfidf_result with one weight per distinct non-empty token: its count over the whole
     * list length, times log(N / (df + 1)), with an unknown df taken as 1. It then scales all
     * weights to unit Euclidean length.
     */
    private void compute_tfidf(List<String> input, HashMap<String, Double> tfidf_result){
        Map<String, Integer> tf_hm= new HashMap<String, Integer>();
        Integer tf_total = 0;
        for(String token:input){
            // Every token counts toward the length, including empty strings, which get no weight.
            tf_total += 1;
            Integer value_temp = tf_hm.get(token);
            if(value_temp == null){
                value_temp = 1;
            }else{
                value_temp += 1;
            }
            tf_hm.put(token, value_temp);
        }
        for(String token:input){
            if(token.equals(""))
                continue;
            double token_tf = tf_hm.get(token).intValue();
            Integer df_token = df_hm.get(token);
            if(df_token == null){
                df_token = 1;
            }
            Double result_score = null;
            // Example: a token seen 2 times out of 3, with df 3999999 and N 400000000, scores
            // (2/3) * ln(100), about 3.07, before normalisation.
            result_score = (token_tf/tf_total) * Math.log((double)total_doc_number / (df_token +1));
            tfidf_result.put(token, result_score);
        }
        //normalize
        Double sum = 0.0;
        for(Double v: tfidf_result.values()){
            sum += v*v;
        }
        sum = Math.sqrt(sum);
        // After this step the squares of a list's weights sum to 1: raw weights 6 and 8 become 0.6
        // and 0.8.
        for(String k: tfidf_result.keySet()){
            tfidf_result.put(k, tfidf_result.get(k)/sum);
        }

    }
    
    /**
     * Scales the list in place to unit Euclidean length, so each window enters pooling on the same
     * scale whatever the size of its summed or maximal entries.
     */
    private void normalization(ArrayList<Double> input){
        Double sum = 0.0;
        for(Double item: input){
            sum += item*item;
        }
        sum = Math.sqrt(sum);
        for(int index = 0; index < input.size(); ++index){
            Double s = input.get(index);
            input.set(index, s/sum);
        }
    }
}
