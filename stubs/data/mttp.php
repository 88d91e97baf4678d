OK:::http://cdn.example/live/chan7.m3u8
