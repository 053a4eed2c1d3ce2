/*
 * Holds static state for the whole process: a tag list that addTagInfos replaces in place with
 * clear-then-addAll, and a path string.
 */
package com.teltevik.ui;

import com.teltevik.domain.TagInfoModel;

import java.util.ArrayList;
import java.util.List;

public class LocalStatic {
	public static ArrayList<TagInfoModel> tagInfoModels = new ArrayList<TagInfoModel>();

	public static String path;

	public static void addTagInfos(List<TagInfoModel> tagInfoModels) {

		LocalStatic.tagInfoModels.clear();

		LocalStatic.tagInfoModels.addAll(tagInfoModels);
	}
}
