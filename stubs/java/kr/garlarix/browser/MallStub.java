package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PLAI Mall shop directory on mall.portal.example: GET /api/shops?region=ID
 * lists the shops of stubs/data/shops.json in that region folder ("our-neighborhood" lists them
 * all), an empty list for a region it holds no shops for; other paths are unknown to it (404).
 */
final class MallStub {
    static void handle(HttpExchange exchange) throws Exception {
        String region = Stubs.query(exchange, "region");
        JSONArray all = Stubs.data("shops.json").getJSONArray("shops"), shops = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if ("our-neighborhood".equals(region) || all.getJSONObject(i).getString("region").equals(region)) shops.put(all.getJSONObject(i));
        if (!exchange.getRequestURI().getPath().equals("/api/shops")) Stubs.send(exchange, 404, "text/plain", "unknown path");
        else Stubs.json(exchange, 200, new JSONObject().put("shops", shops));
    }
}
