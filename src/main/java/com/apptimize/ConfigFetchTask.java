/*
 * Runs one POST request through RequestDispatcher to a fixed path, passing itself to a
 * ConfigFetchHandler so the handler can reach the fetcher, url and callback. The path is built
 * once at class load and shared by every task.
 */
package com.apptimize;

class ConfigFetchTask implements Runnable {

    final String url;
    final FetchCallback callback;
    private final static String requestPath;
    final ConfigFetcher fetcher;

    static {
        char[] chars = "".toCharArray();
        int i = 0;
        // Each char is XORed with a key chosen by its position modulo 5, and the result is
        // interned.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        requestPath = new String(chars).intern();
    }

    ConfigFetchTask(ConfigFetcher fetcher, String url, FetchCallback callback) {
        this.fetcher = fetcher;
        this.url = url;
        this.callback = callback;
    }
    public void run() {
        // Only the path goes to send; the url and callback reach the handler through this task.
        RequestDispatcher.send(RequestMethod.POST, new ConfigFetchHandler(this), requestPath);
    }
}
