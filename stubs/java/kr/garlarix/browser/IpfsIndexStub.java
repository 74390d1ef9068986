package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for suite.example's IPFS publication index: serves /ipfs/sites.json from its own
 * index file, stubs/data/sites.json.
 */
final class IpfsIndexStub {
    void handle(HttpExchange exchange) throws Exception {
        if (exchange.getRequestURI().getPath().equals("/ipfs/sites.json")) Stubs.json(exchange, 200, Stubs.data("sites.json"));
        else Stubs.send(exchange, 404, "text/plain", "not found");
    }
}
