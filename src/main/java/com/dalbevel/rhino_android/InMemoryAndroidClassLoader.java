/*
 * Loads a compiled script's class from dex bytes held in memory by giving each call a new
 * InMemoryDexClassLoader under this loader's parent. It also remembers the most recent dex, so the
 * base class can fetch it through getLastDex until reset clears it.
 */
package com.dalbevel.rhino_android;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.android.dex.Dex;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

/** Class Loader that loads a Compiled Script in-memory */
class InMemoryAndroidClassLoader extends BaseAndroidClassLoader {
    private Dex last;

    /**
     * @param parent Parent Class Loader
     */
    public InMemoryAndroidClassLoader(ClassLoader parent) {
        super(parent);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    protected Class<?> loadClass(Dex dex, String fullName) throws ClassNotFoundException {
        last = dex;
        // A new loader per call means classes from separate dex buffers get separate defining
        // loaders; the bytes are wrapped in a buffer rather than written to storage.
        return new InMemoryDexClassLoader(ByteBuffer.wrap(dex.getBytes()), getParent()).loadClass(fullName);
    }

    @Override
    protected Dex getLastDex() {
        return last;
    }

    @Override
    protected void reset() {
        last = null;
    }
}
