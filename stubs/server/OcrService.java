/*
 * Stand-in for the OCR service named in HttpApi.kt (https://aip.baidubce.com/..., and
 * HttpScannerManager's base https://api.scanner.example/): real recognition with Debian's
 * tesseract-ocr (languages chi_sim+eng when installed; STANDINS_OCR_LANG overrides).
 *   POST /oauth/2.0/token?grant_type=client_credentials&client_id=..&client_secret=..
 *        a known, enabled account -> {"access_token":..,"expires_in":2592000,...};
 *        otherwise HTTP 401 {"error":"invalid_client","error_description":..} (the app's
 *        next-account path). Accounts live in <state>/ocr_accounts.json (made once, 3 pairs);
 *        the resource stand-in serves them as account_list.json.
 *   POST /rest/2.0/ocr/v1/general_basic, /rest/2.0/ocr/v1/accurate_basic ?access_token=..
 *        form: image (base64), paragraph, probability ->
 *        {"log_id":..,"words_result_num":n,"words_result":[{"words":"line"},...],
 *         "paragraphs_result_num":m,"paragraphs_result":[{"words_result_idx":[0,1]},...]}
 *        (one words_result entry per recognized line, paragraphs from tesseract's paragraphs;
 *        "probability":{"average","min","variance"} per line when probability=true).
 *        accurate_basic upscales small images before recognition.
 *   POST /rest/2.0/solution/v1/form_ocr/request?access_token=..
 *        form: image, is_sync, request_type (excel|json): recognizes the image (tesseract tsv),
 *        lays the words out in rows and columns by their boxes, writes an .xls (Apache POI HSSF)
 *        to <state>/ocr_files/ and answers
 *        {"log_id":..,"result":{"result_data":"<this host>/file/<id>.xls","percent":100,
 *         "request_id":..,"ret_code":3,"ret_msg":"已完成"}} (json: result_data holds the cells).
 *        is_sync=false answers {"result":[{"request_id":..}]} for
 *        POST /rest/2.0/solution/v1/form_ocr/get_request_result (request_id).
 *   GET  /file/<id>.xls  the spreadsheet written above.
 * Errors follow the service's style with HTTP 200: {"error_code":110,"error_msg":..} (bad token),
 * 216101 (no image), 216201 (image unreadable), 282000 (engine failure).
 */
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

final class OcrService implements Standins.Site {

    static final class Account {
        final String clientId, clientSecret; volatile boolean disabled;
        Account(String id, String secret, boolean disabled) { clientId = id; clientSecret = secret; this.disabled = disabled; }
    }

    static final class Word {
        int page, block, par, line, left, top, width, height; double conf; String text;
        int right() { return left + width; }
        int bottom() { return top + height; }
        double cy() { return top + height / 2.0; }
    }

    private final File stateDir, accountsFile, filesDir;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>(); // token -> {clientId, expiresAtMillis}
    private final Map<String, Map<String, Object>> tableResults = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> served = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong logIds = new AtomicLong(System.currentTimeMillis() * 1000);
    final String lang;

    OcrService(File stateDir) throws IOException {
        this.stateDir = stateDir;
        this.accountsFile = new File(stateDir, "ocr_accounts.json");
        this.filesDir = new File(stateDir, "ocr_files");
        filesDir.mkdirs();
        loadOrCreateAccounts();
        String env = System.getenv("STANDINS_OCR_LANG");
        lang = env != null && !env.isBlank() ? env.trim() : detectLang();
        Standins.log("OCR stand-in: tesseract -l " + lang);
    }

    private static String detectLang() {
        try {
            Process p = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(20, TimeUnit.SECONDS);
            boolean chi = false, eng = false;
            for (String l : out.split("\\R")) {
                if (l.trim().equals("chi_sim")) chi = true;
                if (l.trim().equals("eng")) eng = true;
            }
            if (chi && eng) return "chi_sim+eng";
            if (chi) return "chi_sim";
            return "eng";
        } catch (Exception e) {
            Standins.log("tesseract not runnable: " + e);
            return "eng";
        }
    }

    private String rand(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadOrCreateAccounts() throws IOException {
        accounts.clear();
        if (accountsFile.isFile()) {
            Map<String, Object> m = (Map<String, Object>) Json.parse(Files.readString(accountsFile.toPath()));
            for (Object o : (List<Object>) m.get("accounts")) {
                Map<String, Object> a = (Map<String, Object>) o;
                accounts.add(new Account((String) a.get("client_id"), (String) a.get("client_secret"),
                        Boolean.TRUE.equals(a.get("disabled"))));
            }
        } else {
            String alnum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            for (int i = 0; i < 3; i++) accounts.add(new Account(rand(24, alnum), rand(32, alnum), false));
            saveAccounts();
        }
    }

    private synchronized void saveAccounts() throws IOException {
        List<Object> l = new ArrayList<>();
        for (Account a : accounts) l.add(Json.obj("client_id", a.clientId, "client_secret", a.clientSecret, "disabled", a.disabled));
        Files.writeString(accountsFile.toPath(), Json.write(Json.obj("accounts", l)));
    }

    /** What the resource stand-in serves as the account list: every pair, in order. */
    synchronized List<Object> accountList() {
        List<Object> l = new ArrayList<>();
        for (Account a : accounts) l.add(Json.obj("client_id", a.clientId, "client_secret", a.clientSecret));
        return l;
    }

    synchronized void setDisabled(String clientId, boolean disabled) throws IOException {
        for (Account a : accounts) if (a.clientId.equals(clientId)) a.disabled = disabled;
        if (disabled) tokens.values().removeIf(t -> t[0].equals(clientId));
        saveAccounts();
    }

    synchronized List<Object> accountsSnapshot() {
        List<Object> l = new ArrayList<>();
        for (Account a : accounts) l.add(Json.obj("client_id", a.clientId, "client_secret", a.clientSecret, "disabled", a.disabled));
        return l;
    }

    Map<String, Object> snapshot() {
        List<Object> s;
        synchronized (served) { s = new ArrayList<>(served); }
        return Json.obj("lang", lang, "accounts", accountsSnapshot(), "tokens", tokens.size(), "served", s);
    }

    // ---- requests ----

    @Override
    public boolean handle(Standins.Req r) throws IOException {
        String path = r.path;
        if (path.equals("/oauth/2.0/token")) {
            token(r);
            return true;
        }
        if (path.startsWith("/file/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            String name = path.substring("/file/".length());
            File f = new File(filesDir, name);
            if (!name.matches("[A-Za-z0-9_-]+\\.xls") || !f.isFile()) return false;
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            Standins.send(r.ex, 200, "application/vnd.ms-excel", Files.readAllBytes(f.toPath()));
            return true;
        }
        boolean general = path.equals("/rest/2.0/ocr/v1/general_basic");
        boolean accurate = path.equals("/rest/2.0/ocr/v1/accurate_basic");
        boolean table = path.equals("/rest/2.0/solution/v1/form_ocr/request");
        boolean tableResult = path.equals("/rest/2.0/solution/v1/form_ocr/get_request_result");
        if (!general && !accurate && !table && !tableResult) return false;
        long logId = logIds.incrementAndGet();
        if (!r.method.equals("POST")) {
            Standins.json(r, 200, err(logId, 3, "Unsupported openapi method"));
            return true;
        }
        String tok = r.param("access_token");
        Object[] t = tok == null ? null : tokens.get(tok);
        if (t == null) {
            Standins.json(r, 200, err(logId, 110, "Access token invalid or no longer valid"));
            return true;
        }
        if (System.currentTimeMillis() > (Long) t[1]) {
            tokens.remove(tok);
            Standins.json(r, 200, err(logId, 111, "Access token expired"));
            return true;
        }
        String clientId = (String) t[0];
        if (tableResult) {
            Map<String, Object> res = tableResults.get(String.valueOf(r.param("request_id")));
            Standins.json(r, 200, res != null ? res : err(logId, 282000, "no such request_id"));
            return true;
        }
        // Only the image field is read. A request that sends url instead of image gets 216101
        // here. Options such as language_type are ignored, since tesseract always runs with lang,
        // while the real service honours them.
        String image = r.param("image");
        if (image == null || image.isBlank()) {
            Standins.json(r, 200, err(logId, 216101, "param image not exist"));
            return true;
        }
        byte[] img;
        try {
            img = decodeImage(image);
        } catch (IllegalArgumentException e) {
            Standins.json(r, 200, err(logId, 216201, "image format error"));
            return true;
        }
        if (img.length == 0) {
            Standins.json(r, 200, err(logId, 216201, "image format error"));
            return true;
        }
        List<Word> words;
        try {
            words = recognize(img, accurate, table);
        } catch (ImageException e) {
            Standins.json(r, 200, err(logId, 216201, "image format error"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Standins.json(r, 200, err(logId, 282000, "internal error: " + e.getMessage()));
            return true;
        }
        Map<String, Object> answer;
        if (table) {
            answer = tableAnswer(r, logId, words);
        } else {
            // The paragraph form field is never read, so paragraphs_result_num and
            // paragraphs_result come in every text answer. The real service adds them only when
            // paragraph=true.
            answer = textAnswer(logId, words, "true".equalsIgnoreCase(r.param("probability")));
        }
        served.add(Json.obj("at", Standins.now(), "api", path, "client_id", clientId, "image_bytes", img.length,
                "words", words.size(), "log_id", logId));
        Standins.json(r, 200, answer);
        return true;
    }

    private static Map<String, Object> err(long logId, int code, String msg) {
        return Json.obj("log_id", logId, "error_code", code, "error_msg", msg);
    }

    private void token(Standins.Req r) throws IOException {
        if (!r.method.equals("POST") && !r.method.equals("GET")) {
            Standins.json(r, 405, Json.obj("error", "invalid_request", "error_description", "use POST"));
            return;
        }
        String grant = r.param("grant_type"), id = r.param("client_id"), secret = r.param("client_secret");
        if (!"client_credentials".equals(grant)) {
            Standins.json(r, 400, Json.obj("error", "unsupported_grant_type", "error_description", "The authorization grant type is not supported"));
            return;
        }
        Account acc = null;
        synchronized (this) {
            for (Account a : accounts) if (a.clientId.equals(id)) acc = a;
        }
        if (acc == null || acc.disabled) {
            Standins.json(r, 401, Json.obj("error", "invalid_client", "error_description", "unknown client id"));
            return;
        }
        if (!acc.clientSecret.equals(secret)) {
            Standins.json(r, 401, Json.obj("error", "invalid_client", "error_description", "Client authentication failed"));
            return;
        }
        long expiresIn = 2592000L;
        String token = "24." + rand(32, "0123456789abcdef") + "." + expiresIn + "." + (System.currentTimeMillis() / 1000)
                + "." + rand(16, "0123456789");
        tokens.put(token, new Object[]{acc.clientId, System.currentTimeMillis() + expiresIn * 1000});
        Standins.json(r, 200, Json.obj("refresh_token", "25." + rand(32, "0123456789abcdef"), "expires_in", expiresIn,
                "session_key", rand(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"), "access_token", token,
                "scope", "public brain_all_scope brain_ocr_general_basic brain_ocr_accurate_basic brain_solution_form_ocr",
                "session_secret", rand(32, "0123456789abcdef")));
    }

    static byte[] decodeImage(String value) {
        String v = value.trim();
        int comma = v.indexOf(',');
        if (v.startsWith("data:") && comma > 0) v = v.substring(comma + 1);
        // A '+' that reached the form unescaped was decoded as a space; base64 has no spaces.
        v = v.replace(' ', '+');
        return Base64.getMimeDecoder().decode(v);
    }

    static final class ImageException extends Exception {
        ImageException(String m) { super(m); }
    }

    // ---- recognition ----

    private List<Word> recognize(byte[] img, boolean upscale, boolean table) throws Exception {
        File dir = Files.createTempDirectory("standin-ocr").toFile();
        try {
            File in = new File(dir, "in.img");
            BufferedImage bi = null;
            try {
                bi = ImageIO.read(new ByteArrayInputStream(img));
            } catch (Exception ignored) {
                // left to tesseract (leptonica reads more formats than ImageIO)
            }
            if (bi != null) {
                if (bi.getWidth() < 15 || bi.getHeight() < 15) throw new ImageException("image too small");
                int longest = Math.max(bi.getWidth(), bi.getHeight());
                if (upscale && longest < 1600) bi = scale(bi, 2);
                in = new File(dir, "in.png");
                ImageIO.write(toRgb(bi), "png", in);
            } else {
                Files.write(in.toPath(), img);
            }
            String psm = "3"; // full page layout; table cells come out as blocks, laid out by their boxes
            ProcessBuilder pb = new ProcessBuilder("tesseract", in.getAbsolutePath(), "stdout", "-l", lang, "--psm", psm, "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(new File(dir, "stderr.txt"));
            Process p = pb.start();
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (p.exitValue() != 0) {
                String e = Files.readString(new File(dir, "stderr.txt").toPath());
                if (bi == null) throw new ImageException(e);
                throw new IOException("tesseract failed: " + e.trim());
            }
            return parseTsv(new String(out, StandardCharsets.UTF_8));
        } finally {
            File[] fs = dir.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            dir.delete();
        }
    }

    private static BufferedImage toRgb(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage scale(BufferedImage src, int f) {
        BufferedImage out = new BufferedImage(src.getWidth() * f, src.getHeight() * f, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    static List<Word> parseTsv(String tsv) {
        List<Word> words = new ArrayList<>();
        for (String line : tsv.split("\\R")) {
            String[] c = line.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5")) continue;
            String text = c[11].trim();
            if (text.isEmpty()) continue;
            Word w = new Word();
            w.page = Integer.parseInt(c[1]);
            w.block = Integer.parseInt(c[2]);
            w.par = Integer.parseInt(c[3]);
            w.line = Integer.parseInt(c[4]);
            w.left = Integer.parseInt(c[6]);
            w.top = Integer.parseInt(c[7]);
            w.width = Integer.parseInt(c[8]);
            w.height = Integer.parseInt(c[9]);
            w.conf = Double.parseDouble(c[10]);
            w.text = text;
            words.add(w);
        }
        return words;
    }

    static boolean cjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL
                || (cp >= 0x3000 && cp <= 0x303f) || (cp >= 0xff00 && cp <= 0xffef);
    }

    /** Joins words with spaces, except between two CJK characters. */
    static String join(List<Word> ws) {
        StringBuilder b = new StringBuilder();
        for (Word w : ws) {
            if (b.length() > 0) {
                int last = b.codePointBefore(b.length());
                int first = w.text.codePointAt(0);
                if (!(cjk(last) && cjk(first))) b.append(' ');
            }
            b.append(w.text);
        }
        return b.toString();
    }

    private static Map<String, Object> textAnswer(long logId, List<Word> words, boolean probability) {
        Map<String, List<Word>> lines = new LinkedHashMap<>();
        Map<String, List<Integer>> paragraphs = new LinkedHashMap<>();
        for (Word w : words) {
            lines.computeIfAbsent(w.page + "/" + w.block + "/" + w.par + "/" + w.line, k -> new ArrayList<>()).add(w);
        }
        List<Object> wordsResult = new ArrayList<>();
        int idx = 0;
        for (List<Word> ws : lines.values()) {
            Word first = ws.get(0);
            Map<String, Object> entry = Json.obj("words", join(ws));
            if (probability) {
                double sum = 0, min = 1, sq = 0;
                for (Word w : ws) {
                    double c = Math.max(0, w.conf) / 100.0;
                    sum += c;
                    min = Math.min(min, c);
                }
                double avg = sum / ws.size();
                for (Word w : ws) {
                    double d = Math.max(0, w.conf) / 100.0 - avg;
                    sq += d * d;
                }
                entry.put("probability", Json.obj("average", round(avg), "min", round(min), "variance", round(sq / ws.size())));
            }
            wordsResult.add(entry);
            paragraphs.computeIfAbsent(first.page + "/" + first.block + "/" + first.par, k -> new ArrayList<>()).add(idx++);
        }
        List<Object> paragraphsResult = new ArrayList<>();
        for (List<Integer> p : paragraphs.values()) paragraphsResult.add(Json.obj("words_result_idx", p));
        return Json.obj("log_id", logId, "words_result_num", wordsResult.size(), "words_result", wordsResult,
                "paragraphs_result_num", paragraphsResult.size(), "paragraphs_result", paragraphsResult);
    }

    private static double round(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    // ---- table layout ----

    static final class CellBox {
        final List<Word> words = new ArrayList<>();
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        int row, col;
        void add(Word w) {
            words.add(w);
            left = Math.min(left, w.left); right = Math.max(right, w.right());
            top = Math.min(top, w.top); bottom = Math.max(bottom, w.bottom());
        }
        String text() { return join(words); }
    }

    /** Rows by vertical overlap, cells by horizontal gaps, columns by overlapping x ranges. */
    static List<List<CellBox>> layout(List<Word> words) {
        List<Word> ws = new ArrayList<>(words);
        ws.sort(Comparator.comparingDouble(Word::cy));
        // rows
        List<List<Word>> rows = new ArrayList<>();
        List<double[]> rowBands = new ArrayList<>(); // {sumCy, n, sumH}
        for (Word w : ws) {
            boolean placed = false;
            if (!rows.isEmpty()) {
                double[] band = rowBands.get(rowBands.size() - 1);
                double cy = band[0] / band[1], h = band[2] / band[1];
                if (Math.abs(w.cy() - cy) <= 0.5 * Math.max(h, w.height)) {
                    rows.get(rows.size() - 1).add(w);
                    band[0] += w.cy(); band[1] += 1; band[2] += w.height;
                    placed = true;
                }
            }
            if (!placed) {
                List<Word> row = new ArrayList<>();
                row.add(w);
                rows.add(row);
                rowBands.add(new double[]{w.cy(), 1, w.height});
            }
        }
        // cells within rows
        List<CellBox> all = new ArrayList<>();
        List<List<CellBox>> cellRows = new ArrayList<>();
        for (int ri = 0; ri < rows.size(); ri++) {
            List<Word> row = rows.get(ri);
            row.sort(Comparator.comparingInt(w -> w.left));
            List<Integer> hs = new ArrayList<>();
            for (Word w : row) hs.add(w.height);
            Collections.sort(hs);
            double gapLimit = Math.max(8, hs.get(hs.size() / 2) * 1.2);
            List<CellBox> cells = new ArrayList<>();
            CellBox cur = null;
            for (Word w : row) {
                if (cur == null || w.left - cur.right > gapLimit) {
                    cur = new CellBox();
                    cur.row = ri;
                    cells.add(cur);
                }
                cur.add(w);
            }
            cellRows.add(cells);
            all.addAll(cells);
        }
        // columns: merge x ranges of cells (very wide cells, e.g. titles, do not shape columns)
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        for (CellBox c : all) { minX = Math.min(minX, c.left); maxX = Math.max(maxX, c.right); }
        double span = Math.max(1, maxX - minX);
        List<int[]> bands = new ArrayList<>();
        List<CellBox> shaping = new ArrayList<>();
        for (CellBox c : all) if (c.right - c.left <= 0.6 * span || all.size() == 1) shaping.add(c);
        if (shaping.isEmpty()) shaping.addAll(all);
        shaping.sort(Comparator.comparingInt(c -> c.left));
        for (CellBox c : shaping) {
            int[] last = bands.isEmpty() ? null : bands.get(bands.size() - 1);
            if (last != null && c.left <= last[1]) last[1] = Math.max(last[1], c.right);
            else bands.add(new int[]{c.left, c.right});
        }
        for (CellBox c : all) {
            int best = 0;
            double bestScore = -Double.MAX_VALUE;
            for (int i = 0; i < bands.size(); i++) {
                int[] b = bands.get(i);
                double overlap = Math.min(b[1], c.right) - Math.max(b[0], c.left);
                double score = overlap > 0 ? overlap : -Math.abs((b[0] + b[1]) / 2.0 - (c.left + c.right) / 2.0) - 1e6;
                if (score > bestScore) { bestScore = score; best = i; }
            }
            c.col = best;
        }
        return cellRows;
    }

    static String[][] grid(List<List<CellBox>> rows) {
        int cols = 0;
        for (List<CellBox> r : rows) for (CellBox c : r) cols = Math.max(cols, c.col + 1);
        String[][] g = new String[rows.size()][cols];
        for (int ri = 0; ri < rows.size(); ri++) {
            for (CellBox c : rows.get(ri)) {
                String t = c.text();
                g[ri][c.col] = g[ri][c.col] == null ? t : g[ri][c.col] + " " + t;
            }
        }
        return g;
    }

    static void writeXls(String[][] g, File f) throws IOException {
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
            Sheet sheet = wb.createSheet("Sheet1");
            int cols = g.length == 0 ? 0 : g[0].length;
            int[] widths = new int[cols];
            for (int ri = 0; ri < g.length; ri++) {
                Row row = sheet.createRow(ri);
                for (int ci = 0; ci < cols; ci++) {
                    String v = g[ri][ci];
                    if (v == null) continue;
                    Cell cell = row.createCell(ci);
                    cell.setCellValue(v);
                    int w = 0;
                    for (int k = 0; k < v.length(); k++) w += cjk(v.charAt(k)) ? 2 : 1;
                    widths[ci] = Math.max(widths[ci], w);
                }
            }
            for (int ci = 0; ci < cols; ci++) sheet.setColumnWidth(ci, Math.min(255, Math.max(8, widths[ci] + 2)) * 256);
            wb.write(os);
        }
    }

    private Map<String, Object> tableAnswer(Standins.Req r, long logId, List<Word> words) throws IOException {
        String requestId = logId + "_" + rand(6, "0123456789");
        List<List<CellBox>> rows = layout(words);
        String[][] g = grid(rows);
        String type = r.param("request_type");
        String resultData;
        if ("json".equalsIgnoreCase(type)) {
            List<Object> body = new ArrayList<>();
            for (List<CellBox> row : rows) {
                for (CellBox c : row) {
                    body.add(Json.obj("row", List.of(c.row + 1), "column", List.of(c.col + 1), "word", c.text(),
                            "rect", Json.obj("left", c.left, "top", c.top, "width", c.right - c.left, "height", c.bottom - c.top)));
                }
            }
            resultData = Json.write(Json.obj("form_num", 1, "forms",
                    List.of(Json.obj("header", List.of(), "footer", List.of(), "body", body))));
        } else {
            String name = "table_" + requestId + ".xls";
            writeXls(g, new File(filesDir, name));
            resultData = r.origin() + "/file/" + name;
        }
        Map<String, Object> done = Json.obj("log_id", logId, "result", Json.obj("result_data", resultData, "percent", 100,
                "request_id", requestId, "ret_code", 3, "ret_msg", "已完成"));
        // The stored result is already complete (ret_code 3, percent 100), so the first
        // get_request_result poll always finds the table done. The real service can answer
        // ret_code 1 or 2 while it is still working.
        if ("false".equalsIgnoreCase(r.param("is_sync"))) {
            tableResults.put(requestId, done);
            return Json.obj("log_id", logId, "result", List.of(Json.obj("request_id", requestId)));
        }
        return done;
    }
}
