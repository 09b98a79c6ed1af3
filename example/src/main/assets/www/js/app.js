console.log('www');
