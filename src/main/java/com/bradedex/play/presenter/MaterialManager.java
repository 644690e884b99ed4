/*
 * Keeps one lazily created instance holding the loaded material packages, the package the user has
 * selected, and a flattened cache of searchable items. The cache is built on first use by
 * getMaterials or searchItems and dropped whenever setPackages replaces the packages. release()
 * empties the state and discards the instance, so the next getInstance starts fresh.
 */
package com.bradedex.play.presenter;

import android.text.TextUtils;

import com.bradedex.zzplay.model.Material;
import com.bradedex.zzplay.model.MaterialItem;
import com.bradedex.zzplay.model.MaterialPackage;

import java.util.ArrayList;
import java.util.List;

public class MaterialManager {
	
	private static MaterialManager instance;
	private List<MaterialPackage> packages;
	private MaterialPackage currentPackage;
	private List<Material> materials;

	public static MaterialManager getInstance() {
		if(instance == null) {
			instance = new MaterialManager();
		}
		return instance;
	}

	private MaterialManager() {
	}
	
	/**
	 * Flattens a package tree depth-first. An item is kept when either its direct parent package
	 * or the item itself is searchable, and nested packages are always descended. Example:
	 * unsearchable P holding searchable item A and searchable package Q, where Q holds
	 * unsearchable item B, gives [A, B].
	 */
	private List<Material> collectItems(MaterialPackage mp) {
		if(mp == null || mp.getItems() == null ) return null;
		List<Material> materials = new ArrayList<Material>();
		for(Material m : mp.getItems()) {						
			if((m instanceof MaterialItem) && (mp.isSearchable() || m.isSearchable())){
				materials.add(m);
			} else if(m instanceof MaterialPackage){				
				List<Material> subMaterials = collectItems((MaterialPackage)m);
				if(subMaterials != null && subMaterials.size()>0) {					
					materials.addAll(subMaterials);
				}
			}
		}
		return materials;
	}
	
	private void loadMaterials() {
		// The list is created before the null check, so even with no packages the cache becomes an
		// empty list rather than null; searchItems relies on this before calling size().
		if(materials == null) materials = new ArrayList<Material>();
		if(packages == null) return;
		for(MaterialPackage mp : packages) {
			List<Material> subMaterials = collectItems(mp);
			if(subMaterials != null && subMaterials.size() >0) {
				materials.addAll(subMaterials);	
			}		
		}
	}
	
	public static void release() {
		if(instance!=null) {
			instance.clear();
			instance = null;
		}
	}
	
	/**
	 * Empties the very list handed to setPackages, because that list is stored without copying.
	 */
	private void clear() {
		if(packages!=null)
			packages.clear();
		packages = null;
		
		if(materials != null)
			materials.clear();
		materials = null;
		
		currentPackage = null;
	}
	
	public List<MaterialPackage> getPackages() {
		return packages;
	}
	
	public MaterialPackage getCurrentPackage() {
		return currentPackage;
	}

	public List<Material> getMaterials() {
		if(materials == null) loadMaterials();		
		return materials;
	}
	
	/**
	 * Case-insensitive substring match on titles; a null or empty key, or items without a title,
	 * yield no matches, and an empty list is returned rather than null.
	 */
	public List<Material> searchItems (String key) {
		List<Material> searchedItems = new ArrayList<Material>();
		if(materials == null) loadMaterials();		
		if(materials.size()>0) {
			for(Material m : materials) {
				if(m instanceof MaterialItem
						&& !TextUtils.isEmpty(m.getTitle())
						&& !TextUtils.isEmpty(key)
						&& m.getTitle().toLowerCase().contains(key.toLowerCase())) {
					searchedItems.add(m);
				}
			}
		}		
		return searchedItems;
	}
	
	public void setPackages(List<MaterialPackage> mpList) {
		packages = mpList;
		// Invalidates the flattened cache so the next read rebuilds it from the new packages; the
		// current package is left as it was.
		materials = null;
	}
	
	public void setCurrentPackage(MaterialPackage mp) {
		currentPackage = mp;
	}
}
