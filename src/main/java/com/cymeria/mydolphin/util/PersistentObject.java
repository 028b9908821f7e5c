package com.cymeria.mydolphin.util;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An object kept in a private file named after its class: save writes it, load reads it back and
 * hands it to copy.
 */
public abstract class PersistentObject<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void copy(T stored);

    private String getFileName() {
        return getClass().getName();
    }

    public void save(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(getFileName(), Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (Exception e) {
            LogUtil.e("PersistentObject: cannot save " + getFileName() + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    public void load(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(getFileName()))) {
            copy((T) in.readObject());
        } catch (Exception e) {
            LogUtil.w("PersistentObject: nothing loaded for " + getFileName() + ": " + e);
        }
    }
}
