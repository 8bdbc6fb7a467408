/*
 * Lazily creates one shared AppManager; the private constructor and the synchronized getInstance
 * ensure that concurrent first calls still produce a single instance.
 */
package org.seldeto.store;

public class AppManager {
    private static AppManager _instance;

    private AppManager()
    {
    }

    public static synchronized AppManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppManager();
        }
        return _instance;
    }
}
