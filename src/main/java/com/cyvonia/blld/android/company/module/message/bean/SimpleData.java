/*
 * An id-and-name entry with nested children, Serializable so it can travel as an Intent extra.
 */
package com.cyvonia.blld.android.company.module.message.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleData implements Serializable{
	public String id;
	public String name;
	//车间和班组的描述
	public String desc;
	public ArrayList<SimpleData> datas;
	public boolean isSelect;
	public String companyid;
	public String companyname;
	
}
