// The host's part of the example: runs one request, given on the command line, on a DataSource.
package example;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExampleMain {

    /**
     * Usage: dataSourceID operationType [field=value ...]. The pairs are criteria for fetch and
     * remove, values for add and update; _sortBy=field (or -field) and _textMatchStyle=style set
     * the request's sort and match style.
     */
    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the usage line is printed and the process exits with
        // status 2 before any request is built.
        if (args.length < 2) {
            System.err.println("usage: <dataSourceID> <operationType> [field=value ...]");
            System.exit(2);
        }
        DSRequest req = new DSRequest(args[0], args[1]);
        Map pairs = new HashMap();
        List sortBy = new ArrayList();
        // Pairs start at index 2, because the first two arguments are the DataSource ID and the
        // operation type.
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Each pair needs an '='. The key is the text before the first '=' and the value is
            // everything after it, so "note=a=b" gives key note and value "a=b".
            String key = args[i].substring(0, eq), value = args[i].substring(eq + 1);
            // Repeated _sortBy pairs are collected in argument order, so the first one given
            // becomes the primary sort field.
            if (key.equals("_sortBy")) sortBy.add(value);
            else if (key.equals("_textMatchStyle")) req.setTextMatchStyle(value);
            else pairs.put(key, value);
        }
        // The sort list is set even when it is empty, that is, when no _sortBy pair was given.
        req.setSortBy(sortBy);
        // Only add and update take the pairs as values; every other operation type gets them as
        // criteria.
        if (args[1].equals("add") || args[1].equals("update")) req.setValues(pairs);
        else req.setCriteria(pairs);

        RPCManager rpc = new RPCManager();
        rpc.addRequest(req);
        // The queue holds a single request, so the first entry of the returned list is that
        // request's response.
        DSResponse resp = rpc.execute().get(0);
        System.out.println("status: " + resp.getStatus());
        System.out.println("totalRows: " + resp.getTotalRows());
        System.out.println("startRow: " + resp.getStartRow());
        System.out.println("endRow: " + resp.getEndRow());
        if (resp.getErrors() != null) System.out.println("errors: " + JSTranslater.instance().toJS(resp.getErrors()));
        System.out.println("data: " + JSTranslater.instance().enablePrettyPrinting(true).toJS(resp.getData()));
        // The DataSource is taken from the request after execution and passed to
        // DataSourceManager.free once the output is printed.
        DataSource ds = req.getDataSource();
        DataSourceManager.free(ds);
    }
}
