/*
 * Stand-in for the usage-report log server that DataReportManager posts to
 * (https://log.report.example/api/v1/report/l/b). Takes the gzip-compressed JSON batch
 * (Content-Type application/gzip-json), checks that it unpacks to {"rd":[[...],...],"rc":[...],"v":1},
 * and keeps each accepted batch as one line of <state>/reports.jsonl
 * ({"received_at":..,"bytes":..,"batch":{...}}); GET /__standin/reports lists them.
 * A body that is not gzip, not JSON or not of that shape gets 400 with the reason.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class LogServer implements Standins.Site {
    private final File file;

    LogServer(File stateDir) {
        this.file = new File(stateDir, "reports.jsonl");
    }

    @Override
    public boolean handle(Standins.Req r) throws IOException {
        if (!r.path.equals("/api/v1/report/l/b")) return false;
        if (!r.method.equals("POST")) {
            reject(r, 405, "use POST");
            return true;
        }
        byte[] raw = r.body;
        if (raw.length < 2 || (raw[0] & 0xff) != 0x1f || (raw[1] & 0xff) != 0x8b) {
            reject(r, 400, "body is not gzip data");
            return true;
        }
        String text;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            reject(r, 400, "gzip data does not unpack: " + e.getMessage());
            return true;
        }
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (IllegalArgumentException e) {
            reject(r, 400, "not JSON: " + e.getMessage());
            return true;
        }
        String problem = shapeProblem(parsed);
        if (problem != null) {
            reject(r, 400, problem);
            return true;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> batch = (Map<String, Object>) parsed;
        int records = ((List<?>) batch.get("rd")).size();
        Standins.appendLine(file, Json.write(Json.obj("received_at", Standins.now(), "bytes", raw.length,
                "content_type", String.valueOf(r.header("Content-Type")), "batch", batch)));
        Standins.json(r, 200, Json.obj("code", 0, "message", "ok", "data", Json.obj("records", records)));
        return true;
    }

    static String shapeProblem(Object parsed) {
        if (!(parsed instanceof Map)) return "batch is not a JSON object";
        Map<?, ?> m = (Map<?, ?>) parsed;
        if (!(m.get("rd") instanceof List)) return "rd is not an array";
        for (Object rec : (List<?>) m.get("rd")) {
            if (!(rec instanceof List)) return "an rd entry is not an array";
        }
        if (!(m.get("rc") instanceof List)) return "rc is not an array";
        Object v = m.get("v");
        if (!(v instanceof Long) || (Long) v != 1L) return "v is not 1";
        return null;
    }

    private static void reject(Standins.Req r, int status, String why) throws IOException {
        Standins.json(r, status, Json.obj("code", status, "message", why,
                "error", Json.obj("code", status, "message", why, "ex_code", 0)));
    }

    List<Object> batches() {
        return Standins.readJsonLines(file);
    }

    int count() {
        return batches().size();
    }

    void reset() {
        file.delete();
    }
}
