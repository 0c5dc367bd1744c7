/*
 * Serves the /config endpoints: each request is matched first on its URI, ignoring case, and then
 * on its lower-case method, and the matching branch builds a ConfigHandlerResponse whose status
 * code picks the HTTP status. Topology reads and changes, environment details, config directory
 * listings, single config files and a system check are all delegated to the config classes. Query
 * parameters are parsed once per request into a map that the branches read. The config callback
 * sets the secure-server flag and the upstream keep-alive count in ConfigUtil. Every log line is
 * prefixed with ConfigUtil.workerId.
 */
package com.rb.nginx.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rb.nginx.config.ConfigHandlerResponse;
import com.rb.nginx.config.ConfigUtil;
import com.rb.nginx.config.NginxBuild;
import com.rb.nginx.config.NginxFiles;
import com.rb.nginx.config.NginxNodeConfig;
import com.rb.nginx.config.Topology;
import com.rb.util.core.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import nginx.clojure.Configurable;
import nginx.clojure.MiniConstants;
import nginx.clojure.java.ArrayMap;
import nginx.clojure.java.NginxJavaRequest;
import nginx.clojure.java.NginxJavaRingHandler;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class will hold the logic to handle config requests. It has options to
 * read/update topology, read environment details, read config files and run
 * a system check
 * </p>
 * 
 */
public class ConfigHandler implements NginxJavaRingHandler, Configurable {

    static final Logger logger = Logger.getLogger(ConfigHandler.class);
    static ObjectMapper mapper = new ObjectMapper();

    public Object[] invoke(Map<String, Object> request) throws IOException {
        return handleConfigChangeRequest(request);
    }

    /**
     * Synchronized on the handler instance, so requests reaching this instance are handled one at
     * a time and topology changes through it cannot interleave. Each inner branch catches its own
     * exceptions and sets status 1 with the stack trace, and the outer catch covers failures
     * before dispatch, so a response is always set before the final return.
     */
    private synchronized Object[] handleConfigChangeRequest(Map<String, Object> request)
            throws IOException {

        log("Config Handler Invoked");
        ConfigHandlerResponse response = null;

        try {
            // A request that is not an NginxJavaRequest throws ClassCastException here, which the
            // outer catch turns into a 500 response.
            NginxJavaRequest nginxRequest = (NginxJavaRequest) request;
            // The version is kept for the environment branch, which copies it into the node
            // config.
            String version = nginxRequest.getVariable("nginx_version");
            log("Version: " + version);

            String requestMethod = (String) request.get("request-method");
            String url = (String) request.get("uri");

            // Parsed before dispatch, so every branch reads cmd, dirName, fileName and
            // getCloudInstance from the same map.
            Map<String, String> params = extractRequestParams(request);
            log("Requested URI: " + url);

            // Request to update/read topology
            if ("/config/topology".equalsIgnoreCase(url)) {

                try {
                    // The cases are lower-case and matched exactly, so an upper-case method falls
                    // to default. A null method makes the string switch throw
                    // NullPointerException, which the catch below reports as status 1.
                    switch (requestMethod) {

                    // Request to update or remove components of the topology
                    case "post": {
                        // The body must be a JSON Topology; malformed JSON throws inside this try
                        // and yields the "Failed to update topology" response.
                        Topology topology = getTopologyFromRequest(request);

                        String cmd = params.get("cmd");

                        // Only cmd=REMOVE_COMPONENTS selects deletion; any other cmd value sends
                        // the same payload to updateTopology.
                        if (CommonUtil.equals(cmd, "REMOVE_COMPONENTS")) {
                            log("Received remove components request with payload: "
                                    + topology.toString());
                            ConfigUtil.deleteTopology(topology);
                        } else {
                            log("Received update topology request with payload: "
                                    + topology.toString());
                            ConfigUtil.updateTopology(topology);
                        }
                        break;
                    }

                    // Request to add to the topology
                    case "put": {
                        Topology topology = getTopologyFromRequest(request);
                        log("Received " + requestMethod + " with payload: " + topology.toString());
                        ConfigUtil.addTopology(topology);
                        break;
                    }

                    // Request to clear the topology
                    case "delete":
                        log("Received CLEAR topology");
                        ConfigUtil.clearTopology();
                        break;

                    // GET needs no action, only a success response
                    case "get":
                        // No topology is read or returned; the branch only produces the SUCCESS
                        // response below.
                        break;

                    default:
                        logError("The " + requestMethod + "  is not supported");
                        throw new Exception("Operation " + requestMethod + " is not supported");
                    }

                    // Reached only when the switch did not throw, so status 0 here means the
                    // ConfigUtil call returned normally.
                    response = new ConfigHandlerResponse(0, "SUCCESS", null);

                } catch (Exception e) {

                    logError("Config handler failed", e);
                    response = new ConfigHandlerResponse(1,
                            "Failed to update topology", null);
                    // The full stack trace goes into errorMessage, so the JSON body returned to
                    // the caller carries it along with the short message.
                    Writer result = new StringWriter();
                    e.printStackTrace(new PrintWriter(result));
                    response.setErrorMessage(result.toString());
                }

            }
            // Request to get Nginx Environment details
            else if ("/config/environment".equalsIgnoreCase(url)) {

                try {
                    switch (requestMethod) {

                    case "get":
                        // Possible request to read Nginx Environment Details
                        boolean getCloudInstance = Boolean.valueOf(params.get("getCloudInstance"));

                        NginxNodeConfig nodeConfig = new NginxNodeConfig(getCloudInstance);
                        nodeConfig.setServerVersion(version);
                        response = new ConfigHandlerResponse(0, "SUCCESS",
                                nodeConfig);
                        log("Nginx Environment details successfully returned.");
                        break;

                    default:
                        logError("The " + requestMethod + "  is not supported");
                        throw new Exception("Operation " + requestMethod + " is not supported");
                    }
                } catch (Exception e) {
                    logError("Config handler failed", e);
                    response = new ConfigHandlerResponse(1,
                            "Failed to get Environment details", null);
                    Writer result = new StringWriter();
                    e.printStackTrace(new PrintWriter(result));
                    response.setErrorMessage(result.toString());

                }
            }

            // Request to get Nginx Config Files
            else if ("/config/files".equalsIgnoreCase(url)) {

                try {

                    String cmd = params.get("cmd");

                    switch (requestMethod) {

                    case "get": // Possible request to read Nginx files

                        if ("getAllFiles".equalsIgnoreCase(cmd)) {

                            String dirName = params.get("dirName");
                            // Only conf, lib and logs, in any case, are listed; any other or
                            // missing dirName gets status 1 and a 500 without an exception.
                            if (dirName != null
                                    && ("conf".equalsIgnoreCase(dirName)
                                            || "lib".equalsIgnoreCase(dirName) || "logs"
                                            .equalsIgnoreCase(dirName))) {
                                NginxFiles files = new NginxFiles(dirName);

                                response = new ConfigHandlerResponse(0, "SUCCESS",
                                        files);
                            } else {
                                response = new ConfigHandlerResponse(1,
                                        "Invalid directory name", null);
                            }
                            log("Nginx \"" + dirName + "\" folder details successfully returned.");
                            break;

                        } else if ("getFile".equalsIgnoreCase(cmd)) {

                            String fileName = params.get("fileName");

                            // A missing or empty fileName ends here with the not-found response,
                            // before ConfigUtil.getFile is consulted.
                            if (fileName == null || fileName.isEmpty()) {
                                response = new ConfigHandlerResponse(1,
                                        "<ERROR>File Not found</ERROR>", null);
                                break;
                            }

                            File file = ConfigUtil.getFile(fileName);

                            if (file != null) {
                                log("Config Handler process completed");
                                // Returns early, skipping the JSON wrapper below, with the File
                                // object as the body and a text/plain UTF-8 content type.
                                return new Object[] {
                                        MiniConstants.NGX_HTTP_OK,
                                        ArrayMap.create("content-type",
                                                "text/plain; charset=UTF-8"), file };
                            } else {
                                // ConfigUtil.getFile returning null is reported as not found with
                                // status 1, so the caller sees a 500.
                                response = new ConfigHandlerResponse(1,
                                        "<ERROR>File Not found</ERROR>", null);
                                log("Nginx  \"" + fileName + "\" file content successfully returned.");
                                break;
                            }
                        } else {
                            // Any cmd other than getAllFiles or getFile, including a missing one,
                            // throws and is reported as "Failed to get File details".
                            logError("Command '" + cmd + "' is not supported");
                            throw new Exception("Command '" + cmd + "' is not supported");
                        }
                    // Not reached from the get case, because each of its branches breaks, returns
                    // or throws first.
                    default:
                        logError("The " + requestMethod + "  is not supported");
                        throw new Exception("Operation " + requestMethod + " is not supported");
                    }
                } catch (Exception e) {
                    logError("Config handler failed", e);
                    response = new ConfigHandlerResponse(1,
                            "Failed to get File details", null);
                    Writer result = new StringWriter();
                    e.printStackTrace(new PrintWriter(result));
                    response.setErrorMessage(result.toString());
                }
            }
            // Request to run Nginx system check
            else if ("/config/systemcheck".equalsIgnoreCase(url)) {

                try {
                    switch (requestMethod) {

                    case "get":
                        // Request to get Nginx System Check Details
                        NginxBuild build = new NginxBuild();
                        response = new ConfigHandlerResponse(0, "SUCCESS", build);
                        log("Nginx System check completed successfully.");
                        break;
                    default:
                        logError("The " + requestMethod + "  is not supported");
                        throw new Exception("Operation " + requestMethod + " is not supported");
                    }
                } catch (Exception e) {
                    logError("Config handler failed", e);
                    response = new ConfigHandlerResponse(1,
                            "Nginx System check failed.", null);
                    Writer result = new StringWriter();
                    e.printStackTrace(new PrintWriter(result));
                    response.setErrorMessage(result.toString());
                }
            } else {
                // An unknown URI sets status 1 without throwing, so it is answered with a 500
                // rather than a 404.
                response = new ConfigHandlerResponse(1, "Request " + url + " is not supported", null);
            }
            log("Config Handler process completed");
        } catch (Exception e) {
            logError("Config handler failed", e);
            response = new ConfigHandlerResponse(1, "Failed to update topology",
                    null);
            Writer result = new StringWriter();
            e.printStackTrace(new PrintWriter(result));
            response.setErrorMessage(result.toString());
        }

        // Status code 0 maps to HTTP 200 and every other code to HTTP 500; the response object is
        // serialized as the JSON body.
        return new Object[] {
                (response.getStatusCode() == 0) ? MiniConstants.NGX_HTTP_OK
                        : MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR,
                ArrayMap.create("content-type", "application/json"),
                mapper.writeValueAsString(response) };

    }

    private Topology getTopologyFromRequest(Map<String, Object> request) throws IOException {
        // The body is read as a stream straight into Jackson, so it can be consumed only once per
        // request.
        InputStream is = (InputStream) request.get("body");
        return mapper.readValue(is, Topology.class);
    }

    /**
     * Splits on "&" and then "=", keeping only pairs with exactly two parts and URL-decoding both
     * key and value. For example "cmd=getFile&fileName=a%2Bb.conf" gives {cmd=getFile,
     * fileName=a+b.conf}. "x=a=b" splits into three parts and "flag" or "x=" into one, so all
     * three are dropped. A later duplicate key overwrites the earlier one, and pairs that fail to
     * decode or have an empty key are skipped.
     */
    private Map<String, String> extractRequestParams(Map<String, Object> request) {
        Map<String, String> params = new HashMap<String, String>();
        String queryString = (String) request.get("query-string");
        if (queryString != null && !queryString.isEmpty()) {
            String[] qItems = queryString.split("&");
            for (String qItem : qItems) {
                String[] qSplitted = qItem.split("=");
                if (qSplitted.length == 2) {
                    try {
                        String key = URLDecoder.decode(qSplitted[0], "UTF-8");
                        if (key == null || key.isEmpty()) {
                            continue;
                        }
                        String value = URLDecoder.decode(qSplitted[1], "UTF-8");
                        params.put(key, value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return params;
    }

    /**
     * Nothing is set when properties is null. Otherwise the secure flag and the keep-alive count
     * are handled in separate try blocks, so a failure in one does not stop the other.
     */
    public void config(Map<String, String> properties) {
        if (properties != null) {
            String isSecureServerString = properties.get("is.secure.server");
            try {
                // A missing or non-"true" value turns the secure-server flag off; only a change
                // reported by ConfigUtil is logged.
                boolean isSecureServer = isSecureServerString != null
                        && Boolean.parseBoolean(isSecureServerString);
                boolean isChanged = ConfigUtil.setSecureServer(isSecureServer);
                if (isChanged) {
                    log("Is Secure Server now set to " + isSecureServer);
                }
            }
            catch (Exception e) {
                // Do nothing
            }

            String keepAliveConnectionsString = properties.get("keep.alive.connections");
            // A value that is not an integer throws NumberFormatException here; it is logged and
            // the current count is kept.
            try {
                if (!ConfigUtil.isNullOrEmpty(keepAliveConnectionsString)) {
                    ConfigUtil.setKeepAliveConnections(Integer
                            .parseInt(keepAliveConnectionsString));
                }
            }
            catch (Exception ex) {
                log("Error while fetching keep-alive connections to upstream " + ex.getMessage());
            }
            finally {
                // Runs even after a parse failure. A count of 0, whether never set or given
                // explicitly as "0", is replaced by 20, so "keep.alive.connections=0" ends as 20.
                if (ConfigUtil.getKeepAliveConnections() == 0) {
                    log("Setting keep-alive connections to 20 by default.");
                    ConfigUtil.setKeepAliveConnections(20);
                }
            }
        }
    }

    private static void log(String message) {
        logger.info("[" + ConfigUtil.workerId + "] " + message);
    }

    private static void logError(String message) {
        logger.error("[" + ConfigUtil.workerId + "] " + message);
    }

    private static void logError(String message, Throwable t) {
        logger.error("[" + ConfigUtil.workerId + "] " + message, t);
    }
}
