/*
 * Stand-in for the H5 pages: Api.APP_URL (https://app.service.example/, also Api.DEV_APP_URL over
 * http). Plain HTML pages for the routes that LocalValue names:
 *   /vip.html       the VIP page: the products of the app-API stand-in, each with WeChat and Alipay
 *                   buttons that call the app's bridge handler "pay" ({"product_id":..,"payment":1|2})
 *   /privacy_policy.html (also /privacy.html)    the privacy policy
 *   /user_agreement.html (also /protocol.html)   the user agreement
 *   /               an index of the three
 * Robolectric's WebView runs no page; a run plays the page's part by sending the bridge messages.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class H5Pages implements Standins.Site {
    private final AppApi api;

    H5Pages(AppApi api) {
        this.api = api;
    }

    @Override
    public boolean handle(Standins.Req r) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return false;
        String html;
        switch (r.path) {
            case "/":
            case "/index.html":
                html = page("页面", "<ul><li><a href=\"vip.html\">会员中心</a></li>"
                        + "<li><a href=\"privacy_policy.html\">隐私政策</a></li>"
                        + "<li><a href=\"user_agreement.html\">用户协议</a></li></ul>");
                break;
            case "/vip.html":
                html = vip();
                break;
            case "/privacy.html":
            case "/privacy_policy.html":
                html = page("隐私政策", "<p>本页面是本地替身服务提供的隐私政策页面。</p>"
                        + "<h2>我们收集的信息</h2><p>设备标识、设备型号、系统版本、网络类型、位置信息（经您同意），"
                        + "以及您主动提交识别的图片。</p>"
                        + "<h2>信息的使用</h2><p>用于登录、文字与表格识别、会员服务和使用统计。</p>"
                        + "<h2>您的权利</h2><p>您可以随时在系统设置中撤回权限授权。</p>");
                break;
            case "/protocol.html":
            case "/user_agreement.html":
                html = page("用户协议", "<p>本页面是本地替身服务提供的用户协议页面。</p>"
                        + "<h2>服务内容</h2><p>拍照扫描、文字识别、表格识别、图片转 PDF 及分享导出。</p>"
                        + "<h2>会员服务</h2><p>会员在有效期内可使用复制、导出等会员功能。</p>");
                break;
            default:
                return false;
        }
        Standins.send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private String vip() {
        StringBuilder b = new StringBuilder("<ul id=\"products\">");
        for (AppApi.Product p : api.products) {
            b.append("<li data-product-id=\"").append(p.id).append("\">")
                    .append(esc(p.name)).append(" ¥").append(p.price).append(" <del>¥").append(p.originalPrice)
                    .append("</del> (").append(p.days).append(" 天) ")
                    .append("<button onclick=\"pay(").append(p.id).append(",1)\">微信支付</button> ")
                    .append("<button onclick=\"pay(").append(p.id).append(",2)\">支付宝支付</button></li>");
        }
        b.append("</ul><p id=\"state\"></p>");
        String script = "<script>\n"
                + "function call(name, data, cb) {\n"
                + "  if (window.WebViewJavascriptBridge) { window.WebViewJavascriptBridge.callHandler(name, data, cb); }\n"
                + "  else { document.addEventListener('WebViewJavascriptBridgeReady', function () {\n"
                + "    window.WebViewJavascriptBridge.callHandler(name, data, cb); }, false); }\n"
                + "}\n"
                + "function pay(id, payment) {\n"
                + "  call('pay', JSON.stringify({product_id: id, payment: payment}), function (r) {\n"
                + "    document.getElementById('state').innerText = r === '0' ? '支付成功' : '未支付';\n"
                + "  });\n"
                + "}\n"
                + "call('isVip', '', function (r) { document.getElementById('state').innerText = r; });\n"
                + "</script>";
        return page("会员中心", b + script);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }
}
