// id;;name;;url
0;;All news;;
1;;Nyheter;;https://polisen.se/aktuellt/rss/hela-landet/nyheter-rss---hela-landet/
2;;Händelser;;https://polisen.se/aktuellt/rss/hela-landet/handelser-rss---hela-landet/
3;;Pressmeddelanden;;https://polisen.se/aktuellt/rss/hela-landet/pressmeddelanden-rss---hela-landet/
4;;Publikationer;;https://polisen.se/aktuellt/rss/hela-landet/publikationer-rss---hela-landet/
