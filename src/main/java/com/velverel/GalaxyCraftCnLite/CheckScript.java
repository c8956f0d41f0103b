/*
 * Static tables for a level-end rating, plus the title, resource-limit labels and two briefing
 * text blocks shown around it. `init` fills the lists by appending, so it must run before `check`
 * or any read, and a second call duplicates every entry. `check` maps the resources spent in a
 * checkpoint to a rating from 0 to 3, using the three threshold lists at the same index.
 */
package com.velverel.GalaxyCraftCnLite;

import java.util.ArrayList;
import java.util.List;

public class CheckScript {
	public static List<String> checkTitleList = new ArrayList<String>();
	public static List<String> checkPraList = new ArrayList<String>();
	public static List<Integer> checkResource1List = new ArrayList<Integer>();
	public static List<Integer> checkResource2List = new ArrayList<Integer>();
	public static List<Integer> checkResource3List = new ArrayList<Integer>();
	public static List<String> nextTitleList = new ArrayList<String>();
	/**
	 * Entry i of each nextboard list is the label for the threshold at the same index of the
	 * matching checkResource list. Each nextboard list gets a fifth, empty entry, so all three
	 * line up with the five titles.
	 */
	public static List<String> nextboard1List= new ArrayList<String>();
	public static List<String> nextboard2List= new ArrayList<String>();
	public static List<String> nextboard3List= new ArrayList<String>();
	public static List<String> pointList= new ArrayList<String>();
    
	public static void init() {
		nextTitleList.add("前线反击");
		nextTitleList.add("毁灭行动");
		nextTitleList.add("关键时刻");
		nextTitleList.add("末日回响");
		nextTitleList.add("无尽之战");
		nextboard1List.add("消耗资源$300以内");
		nextboard2List.add("消耗资源$500以内");
		nextboard3List.add("消耗资源$700以内");
		nextboard1List.add("消耗资源$600以内");
		nextboard2List.add("消耗资源$900以内");
		nextboard3List.add("消耗资源$1200以内");
		nextboard1List.add("消耗资源$3000以内");
		nextboard2List.add("消耗资源$4000以内");
		nextboard3List.add("消耗资源$5000以内");
		nextboard1List.add("消耗资源$4000以内");
		nextboard2List.add("消耗资源$5000以内");
		nextboard3List.add("消耗资源$6000以内");
		
		nextboard1List.add("");
		nextboard2List.add("");
		nextboard3List.add("");

		// Four thresholds per list, so `check` accepts checkpoints 1 to 4 only; checkpoint 5 reads
		// index 4 and throws.
		checkResource1List.add(300);
		checkResource2List.add(500);
		checkResource3List.add(700);
		checkResource1List.add(600);
		checkResource2List.add(900);
		checkResource3List.add(1200);
		checkResource1List.add(3000);
		checkResource2List.add(4000);
		checkResource3List.add(5000);
		checkResource1List.add(4000);
		checkResource2List.add(5000);
		checkResource3List.add(6000);
		
		// Two blocks: a heading, then its lines padded with full-width spaces. The first block is
		// six lines and the second is four.
		pointList.add("使　命");
		pointList.add("　　联合兵团在银河的边境已");
		pointList.add("经守卫了两个世纪，无数英雄");
		pointList.add("把自己的生命贡献给了联合兵");
		pointList.add("团的神圣使命。现在这个使命");
		pointList.add("将有你继承。　　　　　　　");

		pointList.add("任务目标");
		pointList.add("　　指挥官,我们正在遭遇了强");
		pointList.add("大的外族入侵,请迅速部署你的");
		pointList.add("舰队抵御它们!　　　　　　　");	
	}
	
	/**
	 * Checkpoint 0 returns 5 without reading the lists. Otherwise the lower the spend against the
	 * thresholds at index checkPoint-1, the lower the result. For example, checkPoint 1 with 450
	 * spent fails 450<300, passes 450<500, sets r=2 and returns 1. A spend of 700 or more there
	 * keeps r=5 and returns 3.
	 */
	public static int check(long resourcesSpent,int checkPoint){
		int r=5;
		if(checkPoint==0){
			r=5;
		}else{
		
		if(resourcesSpent<checkResource1List.get(Math.max(0, checkPoint-1))){
			r=1;
		}else if(resourcesSpent<checkResource2List.get(Math.max(0, checkPoint-1))){
			r=2;
		}else if(resourcesSpent<checkResource3List.get(Math.max(0, checkPoint-1))){
			r=3;
		}
		
		if(r==1){
			return 0;
		}else if(r<=2){
			return 1;
		}else if(r<=3){
			return 2;
		}else{
			return 3;
		}
		}return r;
	}
    
}
