Channels=http://icons.example/tv.png=http://channels.example/share
News site=http://icons.example/news.png=http://news.example/index.html
Weather=http://icons.example/weather.png=http://weather.example/today.html
Help=NA=http://help.example/faq.html
--------DATA
data_url=http://data.example/catalogue.json
app_id=sample-app-id
disable_splash=false
astop=false
adf_1=sample-admob-primary
adf_2=sample-admob-secondary
adb_1=sample-splash
adb_2=sample-applovin
