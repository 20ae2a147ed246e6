package com.dev.app.nabil.cha3il;

final class Audio484714$16 implements StreamMetadataTask.PlaylistListener {
	Audio484714$16(Audio484714 audio484714, AudioItem item) {  
		owner = audio484714;
		this.item = item;
	}
	
	@Override
	public void onMetadata(StreamMetadata metadata) {
		Audio484714.access$3300(owner, item, metadata);
	}

	@Override
	public void onPlaylistStatus(String baseUrl, int status) {
		// Only statuses -1 and -3 record the base URL; every other status is ignored.
		switch (status) {
		case -1:
		case -3:
			owner.lastUrl = baseUrl;
			break;
		}
	}
	
	private final Audio484714 owner;
    private final AudioItem item;
	
}
