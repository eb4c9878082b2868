/* Stand-in for Paper's PlayerProfile interface: id, name and properties such as textures. */
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
	UUID getId();
	String getName();
	Set<ProfileProperty> getProperties();
	void setProperty(ProfileProperty property);
}
