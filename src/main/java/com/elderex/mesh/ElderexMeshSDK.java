package com.elderex.mesh;

import android.content.Context;

import com.elderex.mesh.obfuscated.MeshManagerImpl;

/**
 * Factory to create mesh managers
 */
public class ElderexMeshSDK {

    private static ElderexMeshSDK instance;

    private MeshManagerImpl meshManager;

    /**
     * Returns the one shared SDK object, creating it on the first call.
     */
    public static synchronized ElderexMeshSDK getInstance() {
        if(instance == null) {
            synchronized(ElderexMeshSDK.class) {
                if(instance == null) {
                    instance = new ElderexMeshSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Get SDK version
     */
    public static String getVersion() {
        return "1.1.5";
    }

    private ElderexMeshSDK() {
    }

    /**
     * Creates mesh manager for given context
     *
     * @param context: context of used Activity/Service
     */
    public ElderexMeshManager getMeshManager(Context context) {
        // The manager is cached after the first call, so only that call's context is passed to
        // MeshManagerImpl and later contexts are ignored.
        if (meshManager == null)
            meshManager = MeshManagerImpl.getInstance(context);
        return meshManager;
    }

}
