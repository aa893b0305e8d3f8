/*
 * Keeps a collection of T in memory and persists it as a JSON file under Evolution.DIRECTORY,
 * optionally encrypted with CryptoUtil under shifr and Base64-encoded into a single line. The
 * constructor either creates an empty file and starts from a fresh collection, or calls load. save
 * writes the whole collection back, while add and remove only change memory until the next save.
 * Every read failure falls back to collectionSupplier, so items is never left null.
 */
package evo.systems.base.filemanager;

import com.google.gson.Gson;

import evo.Evolution;
import evo.util.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Supplier;

import lombok.Getter;

public class JsonStore<T> {

    @Getter
    private Collection<T> items;

    private final String shifr;
    private final String fileName;
    private final Type type;
    private final Supplier<Collection<T>> collectionSupplier;

    public JsonStore(String fileName, String shifr, Type type, Supplier<Collection<T>> collectionSupplier) {
        this.fileName = fileName;
        this.shifr = shifr;
        this.type = type;
        this.collectionSupplier = collectionSupplier;
        File file = new File(Evolution.DIRECTORY, fileName);
        // A missing file gets a fresh collection whether or not creating the file succeeds; the
        // new empty file is only filled by a later save.
        if (!file.exists()) try {
            file.createNewFile();
            this.items = collectionSupplier.get();
        } catch (Exception e) {
            this.items = collectionSupplier.get();
        } else {
            load();
        }
    }

    public void save() {
        String data = new Gson().toJson(items);
        File file = new File(Evolution.DIRECTORY, fileName);

        try (FileWriter writer = new FileWriter(file)) {
            // An empty shifr writes the raw JSON. Otherwise the Base64 basic encoder emits no line
            // breaks, which is what lets load read the whole payload back with one readLine.
            writer.write(shifr.isEmpty() ? data : Base64.getEncoder().encodeToString(CryptoUtil.encryptData(data.getBytes(StandardCharsets.UTF_8), shifr)));
        } catch (Exception ignored) {
        }
    }

    public void load() {
        File file = new File(Evolution.DIRECTORY, fileName);

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Gson gson = new Gson();

            if (!shifr.isEmpty()) {
                String encrypted = reader.readLine();

                if (encrypted == null || encrypted.isEmpty())
                    items = collectionSupplier.get();
                else {
                    byte[] decrypted = CryptoUtil.decryptData(Base64.getDecoder().decode(encrypted), shifr);
                    String json = new String(decrypted, StandardCharsets.UTF_8);

                    items = gson.fromJson(json, type);
                }
            } else {
                items = gson.fromJson(reader, type);
            }

            // Gson returns null for an empty plain file, so this keeps items non-null.
            if (items == null) {
                items = collectionSupplier.get();
            }
        } catch (Exception ignored) {
            // Any read, decode, decrypt or parse error discards the file's content and starts from
            // an empty collection.
            items = collectionSupplier.get();
        }
    }

    public void add(T item) {
        items.add(item);
    }

    public void remove(T item) {
        items.remove(item);
    }
}
