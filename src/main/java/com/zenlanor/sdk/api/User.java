/*
 * Holds one account's profile and session data and converts it to and from JSON. parse reads the
 * format toString writes, which uses camel-case keys for isAuto, realNameState and cpUserId.
 * parseNetJson reads lowercase keys plus unixtime, token and coin, and always marks the user as
 * created by the SDK. Both readers start from a new User, overwrite only the keys that are present
 * and non-null, and return null on any exception. copySimpleUser builds a separate User that
 * shares the same values but not the password.
 */
package com.zenlanor.sdk.api;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * 用户信息类
 * 
 */
public class User implements Serializable {
	
	/** 
	 * 描述:通过SDK创建的用户
	 */
	public static final int CREATE_BY_SDK = 0;
	/**
	 * 描述:通过客户端创建的用户
	 */
	public static final int CREATE_BY_CLIENT = 1;
    private static final long serialVersionUID = -1160171974141659863L;
    private int isAuto;
    private int realNameState;
    /**
     * 服务站的用户ID
     */
    private String userId = "0";
    private String userName = "";
    private String nickName = "";
    private String password = "";
    private String unixTime = "";
    private String token = "";

    /**
     * 性别:1 女；2 男
     */
    public static final int SEX_WOMEN = 1;
    public static final int SEX_MEN = 2;
    /**
     * Defaults to SEX_MEN, so JSON without a sex key reads as 2.
     */
    private int sex = SEX_MEN;
    private String bindPhoneNum = "";
    private String userHeadUrl = "";
    /**
     * 创建方式:CREATE_BY_SDK 或 CREATE_BY_CLIENT
     */
    private int createBy = CREATE_BY_SDK;
    /**
     * Only parseNetJson fills this, from the coin key. toString does not write it, so
     * parse(toString()) gives 0.
     */
    private int coinNum;
    /**
     * CP的用户ID
     */
    private String cpUserId;
    
    public User(){
    	
    }
    
	/**
	 * Fields not passed here keep their defaults: empty strings, sex SEX_MEN and createBy
	 * CREATE_BY_SDK. The five given fields are stored as passed, even when null.
	 */
	public User(String userId,String userName,String nickname,String password,String cpUserId){
		this.userId=userId;
		this.userName=userName;
		this.nickName=nickname;
		this.password=password;
		this.cpUserId=cpUserId;
	}

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 设置用户名
     *
     * @param username 用户名
     */
    public void setUserName(String username) {
        this.userName = username;
    }

    /**
     * 获取昵称
     *
     * @return 昵称
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 设置昵称
     *
     * @param nickName 昵称
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * 获取密码
     *
     * @return 密码
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置密码
     *
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取用户登陆时间
     *
     * @return 登陆时间
     */
    public String getUnixTime() {
        return unixTime;
    }

    /**
     * 获取用户token
     */
    public String getToken() {
        return token;
    }

    /**
     * 设置用户登陆时间
     *
     * @param unixtime 登陆时间
     */
    public void setUnixTime(String unixtime) {
        this.unixTime = unixtime;
    }

    /**
     * 设置用户token
     *
     * @param token 用户token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取性别
     *
     * @return 性别,1 女;2 男
     */
    public int getSex() {
        return sex;
    }

    /**
     * 设置性别
     *
     * @param sex 性别,1 女;2 男
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBindPhoneNum() {
        return bindPhoneNum;
    }

    public void setBindPhoneNum(String bindPhoneNum) {
        this.bindPhoneNum = bindPhoneNum;
    }

    /**
     * @return 用户头像
     */
    public String getUserHeadUrl() {
        return userHeadUrl;
    }

    /**
     * @param userHeadUrl 用户头像
     */
    public void setUserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }
    
    
	/**
	 * 只有SDK本身知道这个方法，不应该对外使用
	 */
	public String getPasswordInternal() {
		// Reads the same field as getPassword, and setPasswordInternal writes the same field as
		// setPassword.
		return password;
	}
	
	/**
	 * 只有SDK本身知道这个方法，不应该对外使用
	 */
	public void setPasswordInternal(String passwordInternal) {
		this.password=passwordInternal;
	}

    @Deprecated
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 创建方式:CREATE_BY_SDK 或 CREATE_BY_CLIENT
     */
    public int getCreateBy() {
        return createBy;
    }

    /**
     * 创建方式:CREATE_BY_SDK 或 CREATE_BY_CLIENT
     */
    public void setCreateBy(int createBy) {
        this.createBy = createBy;
    }

    public int getCoinNum() {
        return coinNum;
    }

    /**
     * 带逗号返回getCoinNum
     */
    public String getCoinNumStr() {
	    // The pattern groups the integer part in threes using the default locale's separator.
	    // coinNum is an int, so no fraction is shown: for example, 1234567 becomes "1,234,567"
	    // where the separator is a comma.
	    NumberFormat nf = new DecimalFormat(",###.##");
	    return nf.format(coinNum);
    }
    
    public void setCoinNum(int coinNum) {
        this.coinNum = coinNum;
    }

	public int getIsAuto() {
		return isAuto;
	}

	public void setIsAuto(int isAuto) {
		this.isAuto = isAuto;
	}

	public int getRealNameState() {
		return realNameState;
	}

	public void setRealNameState(int realNameState) {
		this.realNameState = realNameState;
	}

	/**
	 * 获取CP的用户ID
	 */
	public String getUserIdForCp() {
		return cpUserId;
	}

	/**
	 * 设置CP的用户ID
	 * 
	 */
    public void setCpUserId(String cpUserId) {
        this.cpUserId=cpUserId;
    }

	/**
	 * 复制这个用户的信息到一个新的user
	 */
	public User copySimpleUser() {
		// String is immutable, so sharing the references leaves the copy unaffected by later
		// setter calls on this user.
		User user = new User();
		user.userId = this.userId;
		user.userName=this.userName;
		user.nickName=this.nickName;
		//不复制密码
		user.token=this.token;
		user.unixTime=this.unixTime;
		user.sex=this.sex;
		user.bindPhoneNum=this.bindPhoneNum;
		user.userHeadUrl=this.userHeadUrl;
		user.createBy=this.createBy;
		user.coinNum=this.coinNum;
		user.isAuto = this.isAuto;
		user.realNameState = this.realNameState;
		user.cpUserId = this.cpUserId;
		return user;
	}

    @Override
    public String toString() {
        String str;
        try {
            // Null strings are written as "", so those keys are always present. cpUserId is the
            // exception: org.json drops a key whose value is null, and parse then leaves cpUserId
            // null. unixTime, token and coinNum are not written at all.
            JSONObject jobj = new JSONObject();
            jobj.put("userid", this.userId==null?"":this.userId);
            jobj.put("username", this.userName==null?"":this.userName);
            jobj.put("nickname", this.nickName==null?"":this.nickName);
            jobj.put("password", this.password==null?"":this.password);
            jobj.put("headurl", this.userHeadUrl==null?"":this.userHeadUrl);
            jobj.put("sex", this.sex);
            jobj.put("phone", this.bindPhoneNum==null?"":this.bindPhoneNum);
            jobj.put("createby", this.createBy);
			jobj.put("isAuto", this.isAuto);
			jobj.put("realNameState", this.realNameState);
			jobj.put("cpUserId",this.cpUserId);

            str = jobj.toString();
        } catch (Exception e) {
            // On any failure this falls back to Object.toString, which gives the class name and
            // hash.
            str = super.toString();
        }
        return str;
    }

    public static User parse(String jsonStr) {
        User user = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            user = new User();

            // isNull is true for a missing key or a JSON null, so such keys keep the defaults.
            // getString turns a number such as 123 into "123", while getInt on a non-numeric value
            // throws, and the whole result becomes null.
            if (!json.isNull("userid")) {
                user.userId = json.getString("userid");
            }
            if (!json.isNull("username")) {
                user.userName = json.getString("username");
            }
            if (!json.isNull("nickname")) {
                user.nickName = json.getString("nickname");
            }

            if (!json.isNull("password")) {
                user.password = json.getString("password");
            }
            if (!json.isNull("headurl")) {
                user.userHeadUrl = json.getString("headurl");
            }
            if (!json.isNull("sex")) {
                user.sex = json.getInt("sex");
            }
            if (!json.isNull("phone")) {
                user.bindPhoneNum = json.getString("phone");
            }
            if (!json.isNull("createby")) {
                user.createBy = json.getInt("createby");
            }
            if (!json.isNull("isAuto")) {
                user.isAuto = json.getInt("isAuto");
            }
            if (!json.isNull("realNameState")) {
                user.realNameState = json.getInt("realNameState");
            }
			if (!json.isNull("cpUserId")) {
				user.cpUserId = json.getString("cpUserId");
			}
    	} catch (Exception e) {
            // A failure discards the partly filled object, so a caller gets either a full parse or
            // null.
            user = null;
        }
        return user;
    }
    
    /**
     * 从网络json里解析用户信息
     * 
     * @param jsonStr
     * @return 解析失败时为null
     */
    public static User parseNetJson(String jsonStr) {
        User user = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            user = new User();
            
			if (!json.isNull("userid")) {
				user.userId = json.getString("userid");
			}
			if (!json.isNull("username")) {
				user.userName = json.getString("username");
			}
			if (!json.isNull("nickname")) {
				user.nickName = json.getString("nickname");
			}
			if (!json.isNull("unixtime")) {
				user.unixTime = json.getString("unixtime");
			}
			if (!json.isNull("token")) {
				user.token = json.getString("token");
			}
			if (!json.isNull("phone")) {
				user.bindPhoneNum = json.getString("phone");
			}
			if (!json.isNull("sex")) {
				user.sex = json.getInt("sex");
			}
			if (!json.isNull("headurl")) {
				user.userHeadUrl = json.getString("headurl");
			}
			if (!json.isNull("coin")) {
				user.coinNum = json.getInt("coin");
			}
			if (!json.isNull("password")) {
				user.password = json.getString("password");
			}

			// These keys are lowercase, unlike in parse. If toString output is fed here, isAuto,
			// realNameState and cpUserId keep their defaults.
			if (!json.isNull("isauto")) {
				user.isAuto = json.getInt("isauto");
			}
			if (!json.isNull("realnamestate")) {
				user.realNameState = json.getInt("realnamestate");
			}
			if (!json.isNull("cpuserid")) {
				user.cpUserId = json.getString("cpuserid");
			}

			// Set after the reads and regardless of input; this reader never looks for a createby
			// key.
			user.createBy = User.CREATE_BY_SDK;
    	} catch (Exception e) {
            user = null;
        }
        return user;
    }


}
