/*
 * Five groups of template strings, the whole set and four themed subsets.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

interface IPatternList {
	public String[] getTemplateAll();
	public String[] getStandard();
	public String[] getFun();
	public String[] getProgress();
	public String[] getRelax();
}
