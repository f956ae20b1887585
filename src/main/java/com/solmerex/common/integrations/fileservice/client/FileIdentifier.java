/*
 * Holds a file's uuid and version, either given directly or parsed from an API path, and writes
 * them back as the uuid/version segment that the client puts into request URIs.
 */
package com.solmerex.common.integrations.fileservice.client;

import com.solmerex.common.integrations.fileservice.exceptions.FileServiceResponseConstructionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileIdentifier
{
	private String uuid;
	private Integer version;

	public static FileIdentifier fromApiPath(String path)
	{
		// The lookbehind leaves the api/file/ prefix out of the match, and only the first match is
		// used. For example, …/api/file/ab12-cd34/3 splits into uuid ab12-cd34 and version 3. A
		// version with too many digits for an Integer throws NumberFormatException, not the
		// construction exception.
		Pattern fileIdPattern = Pattern.compile("(?<=api/file/)([a-f0-9\\\\-]+/[0-9]+)");
		Matcher fileIdMatcher = fileIdPattern.matcher(path);
		if (fileIdMatcher.find())
		{
			String[] identifierDetails = fileIdMatcher.group().split("/");
			return new FileIdentifier(identifierDetails[0], Integer.valueOf(identifierDetails[1]));
		}
		throw new FileServiceResponseConstructionException("Unable to parse FileService FileRecord's identifiers in " + path);
	}
	
	public FileIdentifier(String uuid, Integer version)
	{
		this.uuid = uuid;
		this.version = version;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public String formRequestMappingPart()
	{
		// For uuid ab12-cd34 and version 3 this gives ab12-cd34/3. A null field shows up as the
		// text null.
		return String.format("%s/%s", uuid, version);
	}
}
