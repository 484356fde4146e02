/*
 * Reads the categories JSON resource and maps it with Gson onto one Categories object, which is
 * kept for the getter until loadData runs again.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.categories.Categories;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CategoriesService extends CommonDataService implements CommonJsonServiceInterface{

    private Categories categoriesKnx;

    public CategoriesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {

        loadJson(CommonApplication.JSON_CATEGORIES);

        Gson gson = new GsonBuilder().create();
        // Parses the inherited json field, so loadJson must come first; a null json makes Gson
        // return null here.
        categoriesKnx = gson.fromJson(json, Categories.class);
    }

    public Categories getCategoriesKnx() {
        return categoriesKnx;
    }
}
