package org.ixsadex.airforceleaders.model.realmadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;

import java.io.IOException;

import org.ixsadex.airforceleaders.model.vo.primitives.RealmString;

/**
 * Gson adapter between a JSON array of strings and a RealmList of RealmString, since Realm can't
 * hold a list of plain strings. A JSON null stays null.
 */
public class RealmStringListTypeAdapter extends TypeAdapter<RealmList<RealmString>> {

    public static final RealmStringListTypeAdapter INSTANCE = new RealmStringListTypeAdapter();

    @Override
    public void write(JsonWriter out, RealmList<RealmString> list) throws IOException {
        if (list == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (RealmString s : list) {
            out.value(s.value);
        }
        out.endArray();
    }

    @Override
    public RealmList<RealmString> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        RealmList<RealmString> list = new RealmList<>();
        in.beginArray();
        while (in.hasNext()) {
            list.add(new RealmString(in.nextString()));
        }
        in.endArray();
        return list;
    }
}
