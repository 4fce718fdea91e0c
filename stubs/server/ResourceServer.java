/*
 * Stand-in for the resource server: Api.RESOURCE_URL (https://an.res.service.example/online/) and
 * Api.TEST_RESOURCE_URL (http://an.res.service.example/test/); the same files under both prefixes.
 *   account_config.json (also account_list.json)
 *                       {"code":0,"data":[{"client_id":..,"client_secret":..},...]} (AccountEntity):
 *                       the OCR stand-in's accounts (OcrService), so the app's OCR token calls work;
 *                       an empty list after /__standin/accounts?listed=0
 *   app_config.json     the app config: safe_domain (URL regexes for the bridge's trusted pages),
 *                       app_audit_ad_setting, the H5 page URLs; <state>/app_config.json, if present,
 *                       is served instead
 *   update_config.json  VersionTools' fields: versionName, versionCode, url, desc,
 *                       minUpdateOsVersion, forceMaxVersion; the versionCode is 2 (the app's own,
 *                       so no update) unless STANDINS_UPDATE_VERSION_CODE or /__standin/update sets it
 *   apk/update-<versionCode>.apk
 *                       the update download: an APK-shaped zip made here, not signed like the app
 *                       (VersionTools' signer check refuses it)
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ResourceServer implements Standins.Site {
    private final File stateDir;
    private final OcrService ocr;
    volatile int versionCode;
    volatile String versionName;
    volatile String desc = "1. 修复已知问题\n2. 提升识别速度";
    /** The download URL the update config names; empty: this server's own update APK. */
    volatile String downloadUrl = "";
    volatile int forceMaxVersion = 0;
    volatile boolean listAccounts = true;
    volatile int minUpdateOsVersion = 19;

    ResourceServer(File stateDir, OcrService ocr) {
        this.stateDir = stateDir;
        this.ocr = ocr;
        String env = System.getenv("STANDINS_UPDATE_VERSION_CODE");
        versionCode = env != null && !env.isBlank() ? Integer.parseInt(env.trim()) : 2;
        versionName = defaultName(versionCode);
    }

    private static String defaultName(int code) {
        return "1." + Math.max(0, code - 1);
    }

    synchronized void configureUpdate(Map<String, String> p) {
        if (p.containsKey("versionCode")) {
            versionCode = Integer.parseInt(p.get("versionCode").trim());
            versionName = defaultName(versionCode);
        }
        if (p.containsKey("versionName")) versionName = p.get("versionName");
        if (p.containsKey("desc")) desc = p.get("desc");
        if (p.containsKey("url")) downloadUrl = p.get("url");
        if (p.containsKey("force")) forceMaxVersion = "1".equals(p.get("force")) ? Math.max(1, versionCode - 1) : 0;
        if (p.containsKey("forceMaxVersion")) forceMaxVersion = Integer.parseInt(p.get("forceMaxVersion").trim());
        if (p.containsKey("minUpdateOsVersion")) minUpdateOsVersion = Integer.parseInt(p.get("minUpdateOsVersion").trim());
    }

    Map<String, Object> updateConfig(String origin, String prefix) {
        return Json.obj("versionName", versionName, "versionCode", versionCode,
                "url", downloadUrl.isEmpty() ? origin + prefix + "apk/update-" + versionCode + ".apk" : downloadUrl, "desc", desc,
                "minUpdateOsVersion", minUpdateOsVersion, "forceMaxVersion", forceMaxVersion);
    }

    @Override
    public boolean handle(Standins.Req r) throws IOException {
        String prefix;
        if (r.path.startsWith("/online/")) prefix = "/online/";
        else if (r.path.startsWith("/test/")) prefix = "/test/";
        else return false;
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return false;
        String name = r.path.substring(prefix.length());
        switch (name) {
            case "account_config.json":
            case "account_list.json":
                Standins.json(r, 200, Json.obj("code", 0, "data", listAccounts ? ocr.accountList() : List.of()));
                return true;
            case "app_config.json": {
                File custom = new File(stateDir, "app_config.json");
                if (custom.isFile()) {
                    Standins.send(r.ex, 200, "application/json; charset=utf-8", Files.readAllBytes(custom.toPath()));
                } else {
                    Standins.json(r, 200, appConfig());
                }
                return true;
            }
            case "update_config.json":
                Standins.json(r, 200, updateConfig(r.origin(), prefix));
                return true;
            default:
                if (name.matches("apk/update-[0-9]+\\.apk")) {
                    int code = Integer.parseInt(name.replaceAll("[^0-9]", ""));
                    r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"update-" + code + ".apk\"");
                    Standins.send(r.ex, 200, "application/vnd.android.package-archive", apk(code));
                    return true;
                }
                return false;
        }
    }

    private Map<String, Object> appConfig() {
        List<Object> safe = List.of(
                "^https?://app\\.service\\.example(/.*)?$",
                "^https?://dev\\.app\\.service\\.example(/.*)?$",
                "^https?://api\\.master\\.service\\.example(/.*)?$");
        return Json.obj(
                "safe_domain", safe,
                "app_audit_ad_setting", Json.obj("channel", List.of(), "version_code", 0),
                "vip_url", "https://app.service.example/vip.html",
                "privacy_url", "https://app.service.example/privacy_policy.html",
                "protocol_url", "https://app.service.example/user_agreement.html",
                "ocr_max_pages", 30,
                "updated_at", Standins.now());
    }

    /** An APK-shaped zip for the given version: manifest text, a dex header, resources; unsigned. */
    static byte[] apk(int versionCode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                    + "    package=\"com.caldanex.scanner\" android:versionCode=\"" + versionCode + "\"\n"
                    + "    android:versionName=\"" + defaultName(versionCode) + "\" />\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] dex = new byte[0x70];
            System.arraycopy("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1), 0, dex, 0, 8);
            z.write(dex);
            z.closeEntry();
            // Incompressible filler, so the download is long enough for the progress to move.
            z.putNextEntry(new ZipEntry("resources.arsc"));
            byte[] filler = new byte[256 * 1024];
            new Random(versionCode).nextBytes(filler);
            z.write(filler);
            z.closeEntry();
        }
        return bytes.toByteArray();
    }

    Map<String, Object> snapshot() {
        return Json.obj("update", updateConfig("https://an.res.service.example", "/online/"),
                "custom_app_config", new File(stateDir, "app_config.json").isFile());
    }
}
