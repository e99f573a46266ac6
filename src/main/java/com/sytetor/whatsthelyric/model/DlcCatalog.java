/*
 * Builds the list of downloadable packs once, at construction, from the bundled asset dlc.txt,
 * which holds a JSON array. Each pack is marked installed if its data file already exists under
 * the app's files directory. After that, packs are looked up by id or listed; installed status is
 * not rechecked.
 */
package com.sytetor.whatsthelyric.model;

import android.content.Context;
import android.util.SparseArray;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.StoreConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlcCatalog {
    private Context context;
    /**
     * Keyed by the JSON "id"; getPacks returns them in ascending id.
     */
    private SparseArray<DlcPack> packs;

    public DlcCatalog(Context c) {
        context = c;
        packs = new SparseArray<>();
        loadPacks();
    }

    /**
     * Lines are joined with no separator, e.g. "[" and "{}]" give "[{}]". That is harmless for
     * JSON but drops line breaks inside strings. The platform default charset is used.
     */
    private String readAsset(String filename) throws IOException {
        InputStream inputStream = context.getAssets().open(filename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        inputStream.close();
        return sb.toString();
    }

    private boolean isInstalled(DlcPack pack) {
        // E.g. pack 3 checks filesDir/<asset_dir_name>dlc03/dlc03.txt; nothing is put between the
        // asset directory string and "dlc03".
        String path = String.format("dlc%02d/",pack.getNumber()) + pack.getDataFileName();
        return new File(context.getFilesDir() + File.separator +
                context.getString(R.string.asset_dir_name) + path).exists();
    }

    private void loadPacks() {
        try {
            String data = readAsset("dlc.txt");
            // Every element needs name, id, x, y, short_desc and long_desc; a missing one throws
            // and stops the loop, but packs already appended stay.
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                String name = json.getString("name");
                int id = json.getInt("id");
                double x = json.getDouble("x");
                double y = json.getDouble("y");
                String shortDesc = json.getString("short_desc");
                String longDesc = json.getString("long_desc");
                DlcPack pack = new DlcPack(name,id,x,y,shortDesc,longDesc);
                if (isInstalled(pack)) {
                    pack.setInstalled(true);
                }
                // append is fastest when ids ascend. A repeated id replaces the earlier pack.
                packs.append(id,pack);
            }
        } catch (IOException ex) {
            // Failures are only logged, leaving the catalog with whatever loaded before the error.
            StoreConfig.logError("IOException loading data.");
        } catch (JSONException ex) {
            StoreConfig.logError("JSONException loading data.");
        }
    }

    public DlcPack getPack(int number) {
        // Returns null when no pack has that id.
        return packs.get(number);
    }

    public List<DlcPack> getPacks() {
        List<DlcPack> result = new ArrayList<>();
        for (int i = 0; i < packs.size(); i++) {
            result.add(packs.valueAt(i));
        }
        return result;
    }
}
