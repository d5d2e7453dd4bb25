/*
 * Holds a user's visual theme: name, backdrop and logo paths, owner details, and button, main and
 * back colours. Each colour is kept both as separate red, green and blue parts and as a packed
 * colour int. A packed colour is rebuilt only when its no-argument setter runs, which reads the
 * three stored parts through getHexColor; the int overloads store a ready colour instead. The
 * static fields fix the current day when the class loads.
 */
package com.fendefen.captureit.classes;

import android.graphics.Color;

import java.util.Date;

public class Theme
{
	public final static String LOGO = "logo";
	public final static String BACKDROP = "backdrop";
	public static long millisInDay = 1000 * 60 * 60 * 24;
	public static long currentTime = new Date().getTime();
	/**
	 * Rounds currentTime down to the start of its UTC day: for example 90,000,000 ms gives 1 ×
	 * 86,400,000 = 86,400,000. Both values are computed once when the class loads and do not move
	 * forward afterwards.
	 */
	public static long dateOnly = (currentTime / millisInDay) * millisInDay;
	
	private String themename;
	private Integer id;
	private String backdrop;
	private String normalogo = null;
	private Integer userid = 0;
	private Boolean userMustUse = false;
	public Boolean isTheme = false;
	private String firstname;
	private String lastname;
	private Date date;

	//the RGB components of the button, main and back colours
	private Integer buttonred;
	private Integer buttongreen;
	private Integer buttonblue;

	private Integer mainred;
	private Integer maingreen;
	private Integer mainblue;

	private Integer backred;
	private Integer backgreen;
	private Integer backblue;

	//these three fields hold the colours built from the RGB components
	private Integer buttoncolour;
	private Integer backcolour;
	private Integer maincolour;

	public String getthemename()
		{
			return themename;
		}
	public void setthemename(String themename)
		{
			this.themename = themename;
		}
	public void setisTheme(Boolean mIsTheme)
		{
			isTheme = mIsTheme;
		}
	public Boolean getisTheme()
		{
			return isTheme;
		}
	public void setid(Integer mId)
		{
			id = mId;
		}
	public Integer getid()
		{
			return id;
		}
	public void setbackdrop(String mBackdrop)
		{
			backdrop = mBackdrop;
		}
	public String getbackdrop()
		{
			return backdrop;
		}
	public void setnormallogo(String mNormalLogo)
		{
			normalogo = mNormalLogo;
		}
	public String getnormallogo()
		{
			return normalogo;
		}
	public void setbuttonblue(Integer mblue)
		{
			buttonblue = mblue;
		}
	public Integer getbuttonblue()
		{
			return buttonblue;
		}
	public void setbuttongreen(Integer mgreen)
		{
			buttongreen = mgreen;
		}
	public Integer getbuttongreen()
		{
			return buttongreen;
		}
	public void setbuttonred(Integer mred)
		{
			buttonred = mred;
		}
	public Integer getbuttonred()
		{
			return buttonred;
		}
	public void setmainblue(Integer mblue)
		{
			mainblue = mblue;
		}
	public Integer getmainblue()
		{
			return mainblue;
		}
	public void setmaingreen(Integer mgreen)
		{
			maingreen = mgreen;
		}
	public Integer getmaingreen()
		{
			return maingreen;
		}
	public void setmainred(Integer mred)
		{
			mainred = mred;
		}
	public Integer getmainred()
		{
			return mainred;
		}
	public void setbackblue(Integer mblue)
		{
			backblue = mblue;
		}
	public Integer getbackblue()
		{
			return backblue;
		}
	public void setbackgreen(Integer mgreen)
		{
			backgreen = mgreen;
		}
	public Integer getbackgreen()
		{
			return backgreen;
		}
	public void setbackred(Integer mred)
		{
			backred = mred;
		}
	public Integer getbackred()
		{
			return backred;
		}


	// A method to generate colour from the RGB values
	public int getHexColor(Integer red, Integer green, Integer blue)
		{
			// Color.rgb packs full alpha and the three parts into one ARGB int, with each part
			// expected in 0 to 255. The Integer arguments are unboxed, so a null part throws
			// NullPointerException.
			return Color.rgb(red,green, blue);
		}

	public Integer getbuttoncolour()
		{
			return buttoncolour;
		}
	/**
	 * Call only after all three setbutton* parts are set; until this or the int overload runs,
	 * getbuttoncolour returns null.
	 */
	public void setbuttoncolour()
		{
			buttoncolour = getHexColor(getbuttonred(), getbuttongreen(), getbuttonblue());
		}
	/**
	 * Stores an already packed colour and leaves the RGB parts untouched, so they may no longer
	 * match it.
	 */
	public void setbuttoncolour(int mButtonColour)
		{
			buttoncolour = mButtonColour;
		}

	public Integer getbackcolour()
		{
			return backcolour;
		}
	/**
	 * Needs all three back parts set first, as with setbuttoncolour.
	 */
	public void setbackcolour()
		{
			backcolour = getHexColor(getbackred(), getbackgreen(), getbackblue());
		}
	public void setbackcolour(int mBackColour)
		{
			backcolour = mBackColour;
		}

	public Integer getmaincolour()
		{
			return maincolour;
		}
	/**
	 * Needs all three main parts set first, as with setbuttoncolour.
	 */
	public void setmaincolour()
		{
			maincolour = getHexColor(getmainred(), getmaingreen(), getmainblue());
		}
	public void setmaincolour(int mMainColour)
		{
			maincolour = mMainColour;
		}


	// Users association with the theme
	public void setUserid(Integer muserid)
		{
			userid = muserid;
		}
	public Integer getUserid()
		{
			return userid;
		}

	public void setuserMustUse(Boolean muserMustUse)
		{
			userMustUse = muserMustUse;
		}
	public Boolean getuserMustUse()
		{
			return userMustUse;
		}

	public void setfirstname(String mfirstname)
		{
			firstname = mfirstname;
		}
	public String getfirstname()
		{
			return firstname;
		}

	public void setlastname(String mlastname)
		{
			lastname = mlastname;
		}
	public String getlastname()
		{
			return lastname;
		}

	public void setdate(Date mdate)
	{
		date = mdate;
	}
	public Date getdate()
		{
			return date;
		}
}
