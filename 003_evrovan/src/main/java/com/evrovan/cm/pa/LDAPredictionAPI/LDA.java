/*
 * Loads a word map and a sparse file of topic-word counts, smooths the counts into topic-word
 * probabilities, and predicts a ranked topic distribution for one line of text. init reads the
 * word map into word2id and id2word, then setModel parses the model and hands it to a new
 * Inferencer. ldaPredict segments the text, keeps the tokens found in the word map as ids, runs
 * inference on a one-document dataset, and normalises and formats the resulting theta. An
 * IOException in either loader prints a message and exits the process. main applies ldaPredict to
 * each line of a document file.
 */
package com.evrovan.cm.pa.LDAPredictionAPI;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LDA {
    Inferencer inferencer;
    HashMap<String, Integer> word2id = new HashMap<String, Integer>();
    HashMap<Integer, String> id2word = new HashMap<Integer, String>();

    /**
     * Each line must be "id", a full-width space, then "word"; a line that does not split into
     * exactly two parts is skipped, a non-numeric id throws NumberFormatException, and a repeated
     * id or word overwrites the earlier entry.
     */
    public void setWordmap(String wordmapFilePath) {
        try {
            BufferedReader worrdmapReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    wordmapFilePath), "UTF-8"));
            String curLine = null;
            while ((curLine = worrdmapReader.readLine()) != null) {
                String segLine[] = curLine.split("　");
                if (segLine.length == 2) {
                    word2id.put(segLine[1], Integer.parseInt(segLine[0]));
                    id2word.put(Integer.parseInt(segLine[0]), segLine[1]);
                }
            }
            worrdmapReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("read wordMap fail");
            System.exit(-1);
        }
    }

    /**
     * Each model line holds a leading word index followed by pairs of topic index and count,
     * separated by any non-digit characters, such as "5 3:12 7:4". Rows are appended in file order
     * and later looked up by word id, so line i must describe word i.
     */
    public void setModel(String modelFilePath) {
        List<Map<Integer, Double>> phivk = new ArrayList<Map<Integer, Double>>();
        // Holds per-topic count totals for 1000 topics, matching the fixed K in Model; a topic
        // index of 1000 or more throws ArrayIndexOutOfBoundsException.
        int[] vkSum = new int[1000];
        double[] phikDefault = new double[1000];

        inferencer = new Inferencer();

        String curLine = new String();
        try {
            BufferedReader modelReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(modelFilePath), "UTF-8"));
            while ((curLine = modelReader.readLine()) != null) {
                curLine = curLine.trim();
                int curIndex = 0;
                int curLen = curLine.length();
                int wordIndex = -1;
                char curChar;

                StringBuilder tempSb = new StringBuilder();

                // 读wordIndex
                while (curIndex < curLen) {
                    curChar = curLine.charAt(curIndex);
                    if (curChar >= '0' && curChar <= '9') {
                        curIndex++;
                        tempSb.append(curChar);
                    } else {
                        break;
                    }
                }
                // A line with no leading digits leaves the builder empty, so parseInt throws.
                wordIndex = Integer.parseInt(tempSb.toString());
                Map<Integer, Double> phiv = new HashMap<Integer, Double>();
                // Each pass consumes one topic:count pair; the word index itself is parsed but not
                // used to place the row.
                while (curIndex < curLen) {
                    tempSb = new StringBuilder();
                    StringBuilder tmpStrBuilder = new StringBuilder();

                    // skip non-digit separators
                    while (curIndex < curLen && (curLine.charAt(curIndex) < '0' || curLine.charAt(curIndex) > '9')) {
                        curIndex++;
                    }

                    // 读topicIndex
                    while (curIndex < curLen && curLine.charAt(curIndex) >= '0' && curLine.charAt(curIndex) <= '9') {
                        tempSb.append(curLine.charAt(curIndex));
                        curIndex++;
                    }

                    // skip non-digit separators
                    while (curIndex < curLen && (curLine.charAt(curIndex) < '0' || curLine.charAt(curIndex) > '9')) {
                        curIndex++;
                    }

                    // 读cntIndex
                    while (curIndex < curLen && curLine.charAt(curIndex) >= '0' && curLine.charAt(curIndex) <= '9') {
                        tmpStrBuilder.append(curLine.charAt(curIndex));
                        curIndex++;
                    }
                    int topicIndex = Integer.parseInt(tempSb.toString());
                    int cntIndex = Integer.parseInt(tmpStrBuilder.toString());
                    phiv.put(topicIndex, (double) cntIndex);
                    vkSum[topicIndex] += cntIndex;
                }
                phivk.add(phiv);
            }
            // Publishes the vocabulary size globally; LDADataset(String) reads it when it builds
            // the inference dataset.
            Constants.V = phivk.size();
            for (int iIndex = 0; iIndex < phivk.size(); iIndex++) {
                Set<Map.Entry<Integer, Double>> index_rank = phivk.get(iIndex).entrySet();
                for (Map.Entry<Integer, Double> e : index_rank) {
                    // Smooths counts with beta 0.01: (count + 0.01) / (topic total + V * 0.01).
                    // For example, count 12, topic total 1000 and V = 50000 give 12.01 / 1500 ≈
                    // 0.0080.
                    e.setValue((e.getValue() + 0.01) / (vkSum[e.getKey()] + Constants.V * 0.01));
                }
            }
            // This is the same formula with a zero count, and it is used for word-topic pairs
            // absent from the file.
            for (int jIndex = 0; jIndex < 1000; jIndex++) {
                phikDefault[jIndex] = 0.01 / (vkSum[jIndex] + phivk.size() * 0.01);
            }
            
            inferencer.init(phivk, phikDefault);

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("read model failed");
            System.exit(-1);
        }
    }

    
    /**
     * Segment tokens have the form word/opt/pos/flag. A token is kept only if it splits into
     * exactly four parts and its word is in word2id; "x/1//0" still yields four parts, but a word
     * containing "/" yields more and is dropped. The result is space-separated ids, and it is
     * empty when no token matches.
     */
    public String getLDAInput(String segment) {

        if (segment == null || segment.trim().length() == 0) {
            return null;
        }
        String s = segment.trim();
        StringBuilder sb = new StringBuilder();
        StringBuilder wordSb = new StringBuilder();
        for (String word : s.split(" ")) {
            String segs2[] = word.split("/");
            if (segs2.length == 4 && word2id.containsKey(segs2[0])) {
                sb.append(word2id.get(segs2[0]));
                sb.append(" ");
                wordSb.append(segs2[0]);
                wordSb.append(" ");
            }
        }
        return sb.toString().trim();
    }
    
    
    /**
     * The word map must load before the model. The method always returns true because both loaders
     * exit the process on an I/O failure.
     */
    public boolean init(String wordmapFilePath, String modelFilePath){
        setWordmap(wordmapFilePath);
        setModel(modelFilePath);
        return true;
    }
    
    /**
     * Returns null when segmentation yields nothing or no segmented word is in the word map;
     * otherwise it returns the ranked topic string for the text.
     */
    public String ldaPredict(String str) {
        String segment = Segmentation.doSegment(str);
        
        if (segment == null || segment.length() == 0){
        return null;
        }
        
        String ldaInput = getLDAInput(segment);

        if (ldaInput == null || ldaInput.length() == 0) {
            return null;
        }
        
        Model newModel = inferencer.inference(ldaInput);
        int wordCnt = newModel.z[0].size();
        
        // The dataset holds one document, so only the first formatted entry is returned.
        List<String> list = getTheta(newModel.thetaList);
        
        return list.get(0);
        
    }
    
    /**
     * Normalises each theta map in place so its values sum to 1; {3: 0.05, 7: 0.15} becomes {3:
     * 0.25, 7: 0.75}.
     */
    public List<String> getTheta(List<Map<Integer, Double>> thetaList) {
        List<String> list = new ArrayList<String>();
        for (int j = 0; j < thetaList.size(); j++) {
            Map<Integer, Double> theata = thetaList.get(j);
            double sum = 0;
            for (Integer k: theata.keySet()) {
                sum += theata.get(k);
            }
            for (Integer k: theata.keySet()) {
                theata.put(k, theata.get(k) / sum);
            }
            list.add(rankMap(theata));
        }
        return list;
    }

    /**
     * Orders entries by Pair's natural ordering and joins them as tab-separated "topic
     * probability" items.
     */
    public String rankMap(Map<Integer, Double> theata) {
        StringBuilder sb = new StringBuilder();

        List<Pair> topicProbsList = new ArrayList<>();
        for (Integer k : theata.keySet()) {
            Pair p = new Pair(k, theata.get(k));
            topicProbsList.add(p);
        }

        Collections.sort(topicProbsList);

        for (int i = 0; i < topicProbsList.size(); i++) {
            Pair p = topicProbsList.get(i);
            if (i != 0) {
                sb.append("\t");
            }
            sb.append(p.first + " " + p.second);
        }
        return sb.toString();
    }
    
    
    /**
     * Arguments are the word map path, the model path and the document path; an empty model path
     * makes setModel exit when it cannot open the file.
     */
    public static void main(String[] args) throws IOException {
        LDA lda = new LDA();
        
        String wordmapFilePath = args.length > 0 ? args[0] : "./test/trnvol-1M";
        String modelFilePath = args.length > 1 ? args[1] : "";
        String docPath = args.length > 2 ? args[2] : "";

        lda.init(wordmapFilePath, modelFilePath);

        BufferedReader docReader = new BufferedReader(new InputStreamReader(new FileInputStream(docPath), "UTF-8"));
        String str = null;
        while ((str = docReader.readLine()) != null) {
            int tabIndex = str.indexOf("\t");
            String url = new String();
            // The key is taken only when the tab is past position 0; otherwise the whole line is
            // the text and an empty key is printed, and the result prints as "null" when nothing
            // is predicted.
            if (tabIndex > 0) {
                url = str.substring(0, tabIndex);
                str = str.substring(tabIndex+1);
            }
            String res = lda.ldaPredict(str);
            System.out.println(url + "\t" + res);
        }
    }
}
