/*
 * Stores a tagged JSON document and turns it on demand into a tree of material packages whose
 * entries carry play episodes. getMaterialPackages reparses content on every call. An optional
 * top_list becomes one package whose entries are themselves packages of items, and each
 * category_list entry becomes a package of items. parseMaterialItem builds each item with its
 * image URL and the episodes it reads through PlayData.fromJson. Image URLs are joined from
 * urlPrefix, the document's base and the URL-encoded image name, and the object can also travel
 * through an Android Parcel.
 */
package com.bradedex.zzplay.db.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bradedex.zzplay.model.Material;
import com.bradedex.zzplay.model.MaterialItem;
import com.bradedex.zzplay.model.MaterialPackage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialData implements Parcelable{

    private Long id;
    private String tag;
    private String content;
    private String text;

    /**
     * First part of every image URL built here; it travels in the parcel along with the data
     * fields.
     */
    private String urlPrefix = "http://data.example/";

    /**
     * Errors do not propagate: a JSONException or encoding failure stops parsing and returns the
     * packages finished so far, so a document without "base" yields an empty list.
     */
    private List<MaterialPackage> parseMaterialPackages() {


        List<MaterialPackage> result = new ArrayList<>();
        if (content == null)
        {
            return result;
        }
        JSONObject content_json = null;
        try {
            content_json = new JSONObject(content);
            // version_code defaults to 1 when absent and is copied onto the packages built below.
            int version_code = content_json.optInt("version_code", 1);
            String url_base = content_json.getString("base");

            if (content_json.has("top_list"))
            {
                // All of top_list becomes a single package, added only after its loop finishes, so
                // a failure inside it drops the whole top section.
                JSONArray top_list = content_json.getJSONArray("top_list");
                MaterialPackage material_package = new MaterialPackage();
                material_package.setVersionCode(version_code);
                List<Material> material_packages = new ArrayList<>();
                for (int i = 0; i < top_list.length(); i++) {
                    JSONObject item = top_list.getJSONObject(i);

                    String title = item.optString("title", "");
                    String image_url = item.optString("image", "");

                    MaterialPackage material  = new MaterialPackage();
                    material.setSearchable(true);
                    material.setVersionCode(version_code);
                    material.setTitle(title);
                    if (!TextUtils.isEmpty(image_url)) {
                        // Example: base "pkg/" and image "a b.png" give urlPrefix +
                        // "/pkg/a+b.png", since URLEncoder turns the space into a plus; the base
                        // gets no separator of its own after it.
                        String url =  String.format("%s/%s%s", urlPrefix, url_base, URLEncoder.encode(image_url, "UTF-8"));
                        material.setImageUrl(url);
                    }

                    if (item.has("drama_list"))
                    {
                        JSONArray drama_list = item.getJSONArray("drama_list");
                        List<Material> material_items = new ArrayList<>();
                        for (int j = 0; j < drama_list.length(); j++) {
                            Material material_item = parseMaterialItem(url_base, drama_list.getJSONObject(j));
                            // Items that are empty or fail to parse come back null and are
                            // skipped.
                            if (material_item != null) {
                                material_item.setVersionCode(version_code);
                                material_items.add(material_item);
                            }
                        }
                        material.setItems(material_items);
                    }

                    // Added even without a drama_list, in which case its items stay unset.
                    material_packages.add(material);
                }

                material_package.setItems(material_packages);
                result.add(material_package);
            }

            if (content_json.has("category_list"))
            {

                JSONArray category_list = content_json.getJSONArray("category_list");
                for (int i = 0; i < category_list.length(); i++) {

                    // Category packages follow the top_list package in the result, one per entry,
                    // in document order.
                    JSONObject package_node = category_list.getJSONObject(i);
                    String package_title = package_node.optString("title", "");
                    MaterialPackage material_package = new MaterialPackage();
                    material_package.setVersionCode(version_code);
                    material_package.setTitle(package_title);


                    if (package_node.has("drama_list"))
                    {

                        JSONArray drama_list = package_node.getJSONArray("drama_list");


                        List<Material> material_items = new ArrayList<>();
                        for (int j = 0; j < drama_list.length(); j++) {

                            MaterialItem item = parseMaterialItem(url_base, drama_list.getJSONObject(j));
                            if (item == null)
                                continue;
                            material_items.add(item);
                        }
                        material_package.setItems(material_items);
                    }

                    result.add(material_package);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Returns null for a null or empty node and on any parse or encoding error; a missing title or
     * image becomes an empty string, and an empty image stays empty rather than getting a prefix.
     */
    private MaterialItem parseMaterialItem(String url_base, JSONObject item_node) {
        if (item_node == null || item_node.length()==0)
            return null;
        try {
            String title = item_node.optString("title", "");
            String image_url = item_node.optString("image", "");
            if (!TextUtils.isEmpty(image_url)) {
                image_url =  String.format("%s/%s%s", urlPrefix, url_base, URLEncoder.encode(image_url, "UTF-8"));
            }

            List<PlayData> episode_list = new ArrayList<>();
            if (item_node.has("episode_list"))
            {
                JSONArray content_list = item_node.getJSONArray("episode_list");
                for (int j = 0; j < content_list.length(); j++) {
                    // Episodes always use this fixed drama base URL, not urlPrefix; entries that
                    // fromJson rejects are left out.
                    PlayData episode = PlayData.fromJson("http://data.example/zzplay/zzplay-drama", content_list.getJSONObject(j));
                    if (episode != null)
                        episode_list.add(episode);
                }
            }

            MaterialItem material_item = new MaterialItem();
            material_item.setTitle(title);
            material_item.setImageUrl(image_url);
            material_item.setEpisodes(episode_list);
            return material_item;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public MaterialData() {
    }

    public MaterialData(Long id, String tag, String content, String text) {
        this.id = id;
        this.tag = tag;
        this.content = content;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<MaterialPackage> getMaterialPackages() {
        // A fresh list is parsed on each call, so changes to the returned objects are not written
        // back into content.
        return parseMaterialPackages();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order tag, content, text, urlPrefix must match the reading constructor below.
        dest.writeString(tag);
        dest.writeString(content);
        dest.writeString(text);

        dest.writeString(urlPrefix);
    }

    private MaterialData(Parcel in) {
        tag = in.readString();
        content = in.readString();
        text = in.readString();

        urlPrefix = in.readString();

    }

    public static final Parcelable.Creator<MaterialData> CREATOR = new Parcelable.Creator<MaterialData>() {
        @Override
        public MaterialData createFromParcel(Parcel source) {
            return new MaterialData(source);
        }

        @Override
        public MaterialData[] newArray(int size) {
            return new MaterialData[size];
        }
    };

}
