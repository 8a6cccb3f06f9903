package cn.fensadex.common;

import org.json.JSONObject;

public interface IJsonable
{
	public JSONObject toJSON();
}
